// Stand-in for the host's text field: a Swing text field with an empty-text hint.
package com.intellij.ui.components;

import com.intellij.util.ui.StatusText;
import javax.swing.JTextField;

public class JBTextField extends JTextField {
  private final StatusText emptyText = new StatusText();

  public JBTextField() {}
  public JBTextField(String text) { super(text); }
  public JBTextField(int columns) { super(columns); }

  public StatusText getEmptyText() { return emptyText; }
}
