// Stand-in for the host's status bar text widget.
package com.intellij.openapi.wm.impl.status;

import javax.swing.JComponent;

public class TextPanel extends JComponent {
  private String text;

  public String getText() { return text; }
  public void setText(String text) { this.text = text; repaint(); }
}
