// Stand-in for the host's icon with a coloured badge dot painted on it.
package com.intellij.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import javax.swing.Icon;

public class BadgeIcon implements Icon {
  private final Icon icon;
  private final Color color;
  private final BadgeDotProvider dotProvider;

  public BadgeIcon(Icon icon, Color color, BadgeDotProvider dotProvider) {
    this.icon = icon;
    this.color = color;
    this.dotProvider = dotProvider;
  }
  public BadgeIcon(Icon icon, Color color) { this(icon, color, new BadgeDotProvider()); }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    icon.paintIcon(c, g, x, y);
    int size = Math.max(2, getIconWidth() / 4);
    g.setColor(color);
    g.fillOval(x + (int)(dotProvider.getX() * (getIconWidth() - size)), y + (int)(dotProvider.getY() * (getIconHeight() - size)), size, size);
  }

  @Override public int getIconWidth() { return icon.getIconWidth(); }
  @Override public int getIconHeight() { return icon.getIconHeight(); }
}
