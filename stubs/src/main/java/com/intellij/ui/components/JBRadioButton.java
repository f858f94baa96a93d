// Stand-in for the host's radio button: a Swing radio button.
package com.intellij.ui.components;

import javax.swing.JRadioButton;

public class JBRadioButton extends JRadioButton {
  public JBRadioButton() {}
  public JBRadioButton(String text) { super(text); }
}
