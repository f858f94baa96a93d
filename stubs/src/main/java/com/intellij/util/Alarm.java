// Stand-in for the host's alarm: runs requests after a delay on a pooled or the UI thread.
package com.intellij.util;

public class Alarm {
  public enum ThreadToUse { SWING_THREAD, POOLED_THREAD }
}
