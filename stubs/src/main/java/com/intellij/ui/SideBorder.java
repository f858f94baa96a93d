// Stand-in for the host's one-pixel border on the given sides.
package com.intellij.ui;

import java.awt.Color;
import javax.swing.border.MatteBorder;

public class SideBorder extends MatteBorder {
  public static final int NONE = 0;
  public static final int LEFT = 1;
  public static final int TOP = 2;
  public static final int RIGHT = 4;
  public static final int BOTTOM = 8;
  public static final int ALL = LEFT | TOP | RIGHT | BOTTOM;

  public SideBorder(Color color, int borders) {
    super((borders & TOP) != 0 ? 1 : 0, (borders & LEFT) != 0 ? 1 : 0, (borders & BOTTOM) != 0 ? 1 : 0, (borders & RIGHT) != 0 ? 1 : 0, color);
  }
}
