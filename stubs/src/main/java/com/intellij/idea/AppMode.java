// Stand-in for the host's application mode: the stand-in host always runs as a plain local IDE.
package com.intellij.idea;

public final class AppMode {
  private AppMode() {}

  /**
   * Always false in this stub, unlike the platform, where it is true on a remote development
   * backend.
   */
  public static boolean isRemoteDevHost() { return false; }
  public static boolean isHeadless() { return java.awt.GraphicsEnvironment.isHeadless(); }
}
