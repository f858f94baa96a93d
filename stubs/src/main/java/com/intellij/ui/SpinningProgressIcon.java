// Stand-in for the host's animated progress icon; the stand-in host paints nothing.
package com.intellij.ui;

import java.awt.Component;
import java.awt.Graphics;
import javax.swing.Icon;

public class SpinningProgressIcon implements Icon {
  @Override public void paintIcon(Component c, Graphics g, int x, int y) {}
  @Override public int getIconWidth() { return 16; }
  @Override public int getIconHeight() { return 16; }
}
