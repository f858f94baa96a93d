// Stand-in for the host's save-and-sync handler: automatic saving can be turned off for a while.
package com.intellij.ide;

import java.util.concurrent.atomic.AtomicInteger;

public final class SaveAndSyncHandler {
  private static final SaveAndSyncHandler INSTANCE = new SaveAndSyncHandler();
  private final AtomicInteger autoSaveBlocks = new AtomicInteger();

  public static SaveAndSyncHandler getInstance() { return INSTANCE; }

  /** Turns automatic saving off until the returned token is closed. */
  public AutoCloseable disableAutoSave() {
    autoSaveBlocks.incrementAndGet();
    return autoSaveBlocks::decrementAndGet;
  }

  public boolean isAutoSaveEnabled() { return autoSaveBlocks.get() == 0; }
}
