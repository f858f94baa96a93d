// Stand-in for the host's tool window panel: a panel with an optional toolbar and one content component.
package com.intellij.openapi.ui;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;

public class SimpleToolWindowPanel extends JPanel implements com.intellij.openapi.actionSystem.UiDataProvider {
  private final boolean vertical;
  private JComponent toolbar;
  private JComponent content;

  public SimpleToolWindowPanel(boolean vertical) {
    super(new BorderLayout());
    this.vertical = vertical;
  }

  /**
   * The borderless flag is ignored in this stub, unlike IntelliJ, where it controls whether the
   * panel draws its border.
   */
  public SimpleToolWindowPanel(boolean vertical, boolean borderless) { this(vertical); }

  public boolean isVertical() { return vertical; }

  private final com.intellij.util.ui.StatusText emptyText = new com.intellij.util.ui.StatusText();
  public com.intellij.util.ui.StatusText getEmptyText() { return emptyText; }

  public JComponent getToolbar() { return toolbar; }

  public void setToolbar(JComponent toolbar) {
    if (this.toolbar != null) remove(this.toolbar);
    this.toolbar = toolbar;
    if (toolbar != null) add(toolbar, vertical ? BorderLayout.NORTH : BorderLayout.WEST);
  }

  /** The panel itself adds no data; subclasses add theirs. */
  @Override
  public void uiDataSnapshot(com.intellij.openapi.actionSystem.DataSink sink) { }

  public JComponent getContent() { return content; }

  public void setContent(JComponent content) {
    if (this.content != null) remove(this.content);
    this.content = content;
    if (content != null) add(content, BorderLayout.CENTER);
  }
}
