// Stand-in for the host's counter of modification stamps: each call gives a larger value.
package com.intellij.util;

import java.util.concurrent.atomic.AtomicLong;

public final class LocalTimeCounter {
  private static final AtomicLong COUNTER = new AtomicLong();

  private LocalTimeCounter() {}

  public static long currentTime() { return COUNTER.incrementAndGet(); }
}
