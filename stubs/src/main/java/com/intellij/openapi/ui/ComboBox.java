// Stand-in for the host's combo box: a Swing combo box with a settable minimum and preferred width.
package com.intellij.openapi.ui;

import java.awt.Dimension;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

public class ComboBox<E> extends JComboBox<E> {
  private boolean preferredSizeAsMinimum = true;
  private int minimumAndPreferredWidth = -1;

  public ComboBox() {}
  public ComboBox(ComboBoxModel<E> model) { super(model); }
  public ComboBox(ComboBoxModel<E> model, int width) { super(model); setMinimumAndPreferredWidth(width); }
  public ComboBox(E[] items) { super(items); }

  public boolean getUsePreferredSizeAsMinimum() { return preferredSizeAsMinimum; }
  public void setUsePreferredSizeAsMinimum(boolean value) { preferredSizeAsMinimum = value; }

  public void setMinimumAndPreferredWidth(int width) { minimumAndPreferredWidth = width; }

  @Override
  public Dimension getPreferredSize() {
    Dimension size = super.getPreferredSize();
    return minimumAndPreferredWidth < 0 ? size : new Dimension(minimumAndPreferredWidth, size.height);
  }

  @Override
  public Dimension getMinimumSize() {
    if (minimumAndPreferredWidth >= 0) return new Dimension(minimumAndPreferredWidth, super.getMinimumSize().height);
    return preferredSizeAsMinimum ? getPreferredSize() : super.getMinimumSize();
  }
}
