// Stand-in for the host's line border of given widths per side.
package com.intellij.ui.border;

import java.awt.Color;
import javax.swing.border.MatteBorder;

public class CustomLineBorder extends MatteBorder {
  public CustomLineBorder(Color color, int top, int left, int bottom, int right) { super(top, left, bottom, right, color); }
}
