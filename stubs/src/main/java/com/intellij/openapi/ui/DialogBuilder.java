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

  private boolean cancelAction;
  public void addCancelAction() { cancelAction = true; }

  private final java.util.List<com.intellij.openapi.Disposable> disposables = new java.util.ArrayList<>();
  /** Disposables that live as long as the dialog. */
  public void addDisposable(com.intellij.openapi.Disposable disposable) { disposables.add(disposable); }

  /** Shows the dialog modally; true when it was closed with OK. */
  public boolean showAndGet() { return show() == DialogWrapper.OK_EXIT_CODE; }

  private Runnable okOperation;
  private Runnable cancelOperation;
  private DialogWrapper wrapper;

  public DialogBuilder centerPanel(JComponent panel) { this.centerPanel = panel; return this; }
  public DialogBuilder title(String title) { this.title = title; return this; }
  /**
   * The key is ignored here; IntelliJ remembers the dialog size under it.
   */
  public DialogBuilder dimensionKey(String key) { return this; }
  public void setOkOperation(Runnable operation) { okOperation = operation; }
  public void setCancelOperation(Runnable operation) { cancelOperation = operation; }

  /** The dialog behind the builder; its OK and Cancel run the operations set here, if any. */
  public DialogWrapper getDialogWrapper() {
    if (wrapper == null) {
      wrapper = new DialogWrapper(null) {
        @Override protected JComponent createCenterPanel() { return centerPanel; }
        @Override protected void doOKAction() { if (okOperation != null) okOperation.run(); else super.doOKAction(); }
        @Override public void doCancelAction() { if (cancelOperation != null) cancelOperation.run(); else super.doCancelAction(); }
      };
      wrapper.setTitle(title);
    }
    return wrapper;
  }

  /** Shows the dialog; with no screen there is nothing to show. */
  public void showModal(boolean modal) {
    if (GraphicsEnvironment.isHeadless()) return;
    getDialogWrapper().show();
  }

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
    // Closing the window any way gives OK here; IntelliJ returns the exit code of the button used.
    return DialogWrapper.OK_EXIT_CODE;
  }

  private final java.util.List<javax.swing.Action> actions = new java.util.ArrayList<>();
  public void addAction(javax.swing.Action action) { actions.add(action); }
  public java.util.List<javax.swing.Action> getActions() { return actions; }
}
