// Stand-in for the host's password field: a Swing password field with an empty-text hint.
package com.intellij.ui.components;

import com.intellij.util.ui.StatusText;
import javax.swing.JPasswordField;

public class JBPasswordField extends JPasswordField {
  private final StatusText emptyText = new StatusText();

  public StatusText getEmptyText() { return emptyText; }
}
