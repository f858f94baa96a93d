// Stand-in for the host's persistent virtual file: a virtual file with a numeric id.
package com.intellij.openapi.vfs.newvfs.impl;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWithId;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class VirtualFileImpl extends com.intellij.openapi.vfs.newvfs.NewVirtualFile implements VirtualFileWithId {
  private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
  /**
   * Per object here; the host keeps one id per file.
   */
  private final int id = NEXT_ID.getAndIncrement();

  @Override
  public int getId() { return id; }
}
