// Stand-in for the host's scaled insets.
package com.intellij.util.ui;

import java.awt.Insets;

public class JBInsets extends Insets {
  /**
   * Values stay unscaled; the host's JBInsets scales them.
   */
  public JBInsets(int top, int left, int bottom, int right) { super(top, left, bottom, right); }

  public static JBInsets create(int top, int left) { return new JBInsets(top, left, top, left); }
  public static JBInsets emptyInsets() { return new JBInsets(0, 0, 0, 0); }
  public int width() { return left + right; }
  public int height() { return top + bottom; }
}
