// Stand-in for the host's transparent panel.
package com.intellij.ui.components.panels;

import java.awt.BorderLayout;
import java.awt.LayoutManager;
import javax.swing.JPanel;

public class NonOpaquePanel extends JPanel {
  public NonOpaquePanel() { this(new BorderLayout()); }
  public NonOpaquePanel(javax.swing.JComponent content) {
    this(new BorderLayout());
    add(content, BorderLayout.CENTER);
  }
  public NonOpaquePanel(LayoutManager layout) {
    super(layout);
    setOpaque(false);
  }
}
