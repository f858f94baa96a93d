// Stand-in for the host's panel with a border layout and helpers to fill its sides.
package com.intellij.util.ui.components;

import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.Component;

public class BorderLayoutPanel extends JPanel {
  public BorderLayoutPanel() { this(0, 0); }
  /**
   * Gaps stay unscaled here; the host's panel scales them to the UI.
   */
  public BorderLayoutPanel(int hgap, int vgap) { super(new BorderLayout(hgap, vgap)); }

  public BorderLayoutPanel addToCenter(Component comp) { add(comp, BorderLayout.CENTER); return this; }
  public BorderLayoutPanel addToTop(Component comp) { add(comp, BorderLayout.NORTH); return this; }
  public BorderLayoutPanel addToBottom(Component comp) { add(comp, BorderLayout.SOUTH); return this; }
  public BorderLayoutPanel addToLeft(Component comp) { add(comp, BorderLayout.WEST); return this; }
  public BorderLayoutPanel addToRight(Component comp) { add(comp, BorderLayout.EAST); return this; }
}
