// Stand-in for the host's modification tracker that is bumped by hand.
package com.intellij.openapi.util;

import java.util.concurrent.atomic.AtomicLong;

public class SimpleModificationTracker implements ModificationTracker {
  private final AtomicLong count = new AtomicLong();

  @Override
  public long getModificationCount() { return count.get(); }

  public void incModificationCount() { count.incrementAndGet(); }
}
