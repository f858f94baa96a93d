// Stand-in for the host's panel: a Swing panel typed by its own class for chained setters.
package com.intellij.ui.components;

import javax.swing.JPanel;
import java.awt.LayoutManager;

public class JBPanel<T extends JBPanel<T>> extends JPanel {
  public JBPanel() { super(); }
  public JBPanel(LayoutManager layout) { super(layout); }
  public JBPanel(boolean isDoubleBuffered) { super(isDoubleBuffered); }
  public JBPanel(LayoutManager layout, boolean isDoubleBuffered) { super(layout, isDoubleBuffered); }
}
