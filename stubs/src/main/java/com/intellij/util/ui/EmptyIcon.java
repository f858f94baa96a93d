// Stand-in for the host's EmptyIcon: a blank icon of a given size.
package com.intellij.util.ui;

import java.awt.Component;
import java.awt.Graphics;
import javax.swing.Icon;

/**
 * Sizes stay unscaled here; the host's EmptyIcon scales them with the UI.
 */
public class EmptyIcon implements Icon {
  private final int width;
  private final int height;

  private EmptyIcon(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public static EmptyIcon create(int width, int height) {
    return new EmptyIcon(width, height);
  }

  public static EmptyIcon create(int size) {
    return new EmptyIcon(size, size);
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
  }

  @Override
  public int getIconWidth() {
    return width;
  }

  @Override
  public int getIconHeight() {
    return height;
  }
}
