// Stand-in for the host's scaled dimension.
package com.intellij.util.ui;

import java.awt.Dimension;

public class JBDimension extends Dimension {
  /**
   * Not scaled here; the host's JBDimension scales.
   */
  public JBDimension(int width, int height) { super(width, height); }
}
