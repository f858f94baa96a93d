// Stand-in for the host's dialog: a modal Swing dialog around the center panel, with OK and Cancel.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

public abstract class DialogWrapper {
  public static final int OK_EXIT_CODE = 0;
  public static final int CANCEL_EXIT_CODE = 1;

  private final Project project;
  private String title = "";
  private int exitCode = CANCEL_EXIT_CODE;
  private JDialog dialog;
  private final Action okAction = new AbstractAction("OK") {
    @Override public void actionPerformed(ActionEvent e) { doOKAction(); }
  };
  private final Action cancelAction = new AbstractAction("Cancel") {
    @Override public void actionPerformed(ActionEvent e) { doCancelAction(); }
  };

  protected DialogWrapper(Project project) { this.project = project; }
  protected DialogWrapper(Project project, boolean canBeParent) { this(project); }

  public Project getProject() { return project; }
  public String getTitle() { return title; }
  public void setTitle(String title) { this.title = title; }

  protected abstract JComponent createCenterPanel();

  protected void init() {
    dialog = new JDialog((java.awt.Frame)null, title, true);
    dialog.getContentPane().setLayout(new BorderLayout());
    JComponent center = createCenterPanel();
    if (center != null) dialog.getContentPane().add(center, BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(new JButton(okAction));
    buttons.add(new JButton(cancelAction));
    dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
    dialog.pack();
  }

  protected Action getOKAction() { return okAction; }
  protected Action getCancelAction() { return cancelAction; }

  protected void doOKAction() { if (okAction.isEnabled()) close(OK_EXIT_CODE); }
  public void doCancelAction() { close(CANCEL_EXIT_CODE); }

  public void close(int exitCode) {
    this.exitCode = exitCode;
    if (dialog != null) dialog.dispose();
  }

  public int getExitCode() { return exitCode; }
  public boolean isOK() { return exitCode == OK_EXIT_CODE; }

  public void show() {
    if (dialog == null) init();
    dialog.setTitle(title);
    dialog.setVisible(true);
  }

  public boolean showAndGet() {
    show();
    return isOK();
  }
}
