// Stand-in for the host's icon with an optional badge: the original icon and the one marked with an info dot.
package com.intellij.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import javax.swing.Icon;

public class BadgeIconSupplier {
  private final Icon originalIcon;
  private final Icon infoIcon;

  public BadgeIconSupplier(Icon icon) {
    originalIcon = icon;
    infoIcon = new Icon() {
      @Override public void paintIcon(Component c, Graphics g, int x, int y) {
        icon.paintIcon(c, g, x, y);
        g.setColor(new Color(0x3574F0));
        int size = Math.max(4, icon.getIconWidth() / 3);
        g.fillOval(x + icon.getIconWidth() - size, y, size, size);
      }
      @Override public int getIconWidth() { return icon.getIconWidth(); }
      @Override public int getIconHeight() { return icon.getIconHeight(); }
    };
  }

  public Icon getOriginalIcon() { return originalIcon; }
  public Icon getInfoIcon() { return infoIcon; }
}
