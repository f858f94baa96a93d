// Stand-in for the host's splitter: two components side by side (or one above the other) in a split pane.
package com.intellij.openapi.ui;

import java.awt.BorderLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class Splitter extends JPanel {
  private final JSplitPane splitPane;
  private final float proportion;

  public Splitter(boolean vertical, float proportion) {
    super(new BorderLayout());
    this.proportion = proportion;
    splitPane = new JSplitPane(vertical ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT);
    splitPane.setResizeWeight(proportion);
    add(splitPane, BorderLayout.CENTER);
  }

  /**
   * This stub always returns the constructor's value, unlike IntelliJ, where dragging the divider
   * changes the proportion.
   */
  public float getProportion() { return proportion; }

  public JComponent getFirstComponent() { return (JComponent)splitPane.getLeftComponent(); }
  public void setFirstComponent(JComponent component) { splitPane.setLeftComponent(component); }

  public JComponent getSecondComponent() { return (JComponent)splitPane.getRightComponent(); }
  public void setSecondComponent(JComponent component) { splitPane.setRightComponent(component); }
}
