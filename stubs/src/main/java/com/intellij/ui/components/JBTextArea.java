// Stand-in for the host's text area: a Swing text area.
package com.intellij.ui.components;

import javax.swing.JTextArea;

public class JBTextArea extends JTextArea {
  public JBTextArea() {}

  public JBTextArea(String text) { super(text); }
}
