// Stand-in for the host's text field with a browse button: a text field and a button beside it.
package com.intellij.openapi.ui;

import java.awt.BorderLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class TextFieldWithBrowseButton extends JPanel {
  private final JTextField textField = new JTextField();
  private final JButton button = new JButton("...");

  public TextFieldWithBrowseButton() {
    super(new BorderLayout());
    add(textField, BorderLayout.CENTER);
    add(button, BorderLayout.EAST);
  }

  public JTextField getTextField() { return textField; }
  public JButton getButton() { return button; }
  public String getText() { return textField.getText(); }
  public void setText(String text) { textField.setText(text); }
}
