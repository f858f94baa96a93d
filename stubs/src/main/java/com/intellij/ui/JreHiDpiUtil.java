// Stand-in for the host's check of the runtime's HiDPI scaling.
package com.intellij.ui;

import java.awt.GraphicsConfiguration;

public final class JreHiDpiUtil {
  private JreHiDpiUtil() {}

  public static boolean isJreHiDPIEnabled() { return !"false".equals(System.getProperty("sun.java2d.uiScale.enabled")); }

  public static boolean isJreHiDPI(GraphicsConfiguration configuration) {
    return isJreHiDPIEnabled() && configuration != null && configuration.getDefaultTransform().getScaleX() > 1;
  }
}
