// Stand-in for the host's tool window panel: a panel with an optional toolbar and one content component.
package com.intellij.openapi.ui;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;

public class SimpleToolWindowPanel extends JPanel {
  private final boolean vertical;
  private JComponent toolbar;
  private JComponent content;

  public SimpleToolWindowPanel(boolean vertical) {
    super(new BorderLayout());
    this.vertical = vertical;
  }

  public SimpleToolWindowPanel(boolean vertical, boolean borderless) { this(vertical); }

  public boolean isVertical() { return vertical; }

  public JComponent getToolbar() { return toolbar; }

  public void setToolbar(JComponent toolbar) {
    if (this.toolbar != null) remove(this.toolbar);
    this.toolbar = toolbar;
    if (toolbar != null) add(toolbar, vertical ? BorderLayout.NORTH : BorderLayout.WEST);
  }

  public JComponent getContent() { return content; }

  public void setContent(JComponent content) {
    if (this.content != null) remove(this.content);
    this.content = content;
    if (content != null) add(content, BorderLayout.CENTER);
  }
}
