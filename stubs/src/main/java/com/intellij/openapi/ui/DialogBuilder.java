// Stand-in for the host's dialog builder: a titled dialog around a panel, with an OK button.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class DialogBuilder {
  private String title = "";
  private JComponent centerPanel;
  private boolean okAction;

  public DialogBuilder(Project project) {}
  public DialogBuilder() {}

  public void setTitle(String title) { this.title = title; }
  public void setCenterPanel(JComponent panel) { this.centerPanel = panel; }
  public void addOkAction() { okAction = true; }

  /** Shows the dialog modally; with no screen there is nothing to show. */
  public int show() {
    if (GraphicsEnvironment.isHeadless()) return DialogWrapper.CANCEL_EXIT_CODE;
    JDialog dialog = new JDialog((java.awt.Frame)null, title, true);
    dialog.getContentPane().setLayout(new BorderLayout());
    if (centerPanel != null) dialog.getContentPane().add(centerPanel, BorderLayout.CENTER);
    if (okAction) {
      JButton ok = new JButton("OK");
      ok.addActionListener(e -> dialog.dispose());
      JPanel buttons = new JPanel();
      buttons.add(ok);
      dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
    }
    dialog.pack();
    dialog.setVisible(true);
    return DialogWrapper.OK_EXIT_CODE;
  }
}
