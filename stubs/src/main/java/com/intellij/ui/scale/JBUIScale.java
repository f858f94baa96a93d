// Stand-in for the host's UI scale: the screen's scale from the default graphics configuration.
package com.intellij.ui.scale;

import java.awt.GraphicsEnvironment;

public class JBUIScale {
  public static float sysScale() {
    if (GraphicsEnvironment.isHeadless()) return 1f;
    return (float)GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getDefaultTransform().getScaleX();
  }
  public static float sysScale(java.awt.GraphicsConfiguration configuration) {
    return configuration == null ? sysScale() : (float)configuration.getDefaultTransform().getScaleX();
  }
  /**
   * Returned unscaled here; IntelliJ applies the user scale factor.
   */
  public static int scale(int i) { return i; }
  public static float scale(float f) { return f; }
}
