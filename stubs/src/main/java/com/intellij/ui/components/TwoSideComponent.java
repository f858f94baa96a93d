// Stand-in for the host's panel with one component on the left and one on the right.
package com.intellij.ui.components;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;

public class TwoSideComponent extends JPanel {
  public TwoSideComponent(JComponent left, JComponent right) {
    super(new BorderLayout());
    add(left, BorderLayout.WEST);
    add(right, BorderLayout.EAST);
  }
}
