// Stand-in for the host's animated icon; here a blank icon that is not animated.
package com.intellij.ui;

import com.intellij.util.ui.EmptyIcon;
import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;

public class AnimatedIcon implements Icon {
  private final Icon myIcon = EmptyIcon.create(16);

  @Override public void paintIcon(Component c, Graphics g, int x, int y) {}
  @Override public int getIconWidth() { return myIcon.getIconWidth(); }
  @Override public int getIconHeight() { return myIcon.getIconHeight(); }

  public static class Default extends AnimatedIcon {}
}
