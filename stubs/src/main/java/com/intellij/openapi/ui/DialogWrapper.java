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
  /** Action key marking the action the Enter key runs. */
  public static final String DEFAULT_ACTION = "DefaultAction";

  private final Project project;
  private String title = "";
  private int exitCode = CANCEL_EXIT_CODE;
  private JDialog dialog;
  /** Without a display, the dialog's panel, handed to the headless answer. */
  private JComponent headlessPanel;
  private static volatile java.util.function.Predicate<JComponent> headlessAnswer;

  /**
   * Puts an answer in the dialogs' place in headless runs, as the host's test framework does: it gets a dialog's panel, may
   * fill its fields as the user would, and tells whether OK is pressed; without one (null) a headless dialog is cancelled.
   */
  public static void setHeadlessAnswer(java.util.function.Predicate<JComponent> answer) { headlessAnswer = answer; }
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
  protected JComponent createNorthPanel() { return null; }
  protected JComponent myPreferredFocusedComponent;
  private java.awt.Point location;

  public JComponent getPreferredFocusedComponent() { return myPreferredFocusedComponent; }
  public boolean isOKActionEnabled() { return okAction.isEnabled(); }
  public void setOKActionEnabled(boolean enabled) { okAction.setEnabled(enabled); }
  public void setOKButtonText(String text) { okAction.putValue(Action.NAME, text); }
  /** Where the dialog shows on screen. */
  public java.awt.Point getLocation() { return location; }
  public void setLocation(java.awt.Point point) { location = point; if (dialog != null) dialog.setLocation(point); }
  protected void createDefaultActions() {}
  protected Action[] createActions() { return new Action[]{okAction, cancelAction}; }

  protected void init() {
    createDefaultActions();
    if (java.awt.GraphicsEnvironment.isHeadless()) { headlessPanel = createCenterPanel(); return; }
    dialog = new JDialog((java.awt.Frame)null, title, true);
    dialog.getContentPane().setLayout(new BorderLayout());
    JComponent north = createNorthPanel();
    if (north != null) dialog.getContentPane().add(north, BorderLayout.NORTH);
    JComponent center = createCenterPanel();
    if (center != null) dialog.getContentPane().add(center, BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    for (Action action : createActions()) {
      if (action != null) buttons.add(new JButton(action));
    }
    dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
    dialog.pack();
    if (location != null) dialog.setLocation(location);
  }

  protected Action getOKAction() { return okAction; }
  protected Action getCancelAction() { return cancelAction; }

  protected void doOKAction() { if (okAction.isEnabled()) close(OK_EXIT_CODE); }
  public void doCancelAction() { close(CANCEL_EXIT_CODE); }

  public void close(int exitCode) {
    this.exitCode = exitCode;
    if (dialog != null) dialog.dispose();
  }

  public void pack() { if (dialog != null) dialog.pack(); }
  public int getExitCode() { return exitCode; }
  public boolean isOK() { return exitCode == OK_EXIT_CODE; }

  public void show() {
    if (java.awt.GraphicsEnvironment.isHeadless()) {
      if (headlessPanel == null) init();
      java.util.function.Predicate<JComponent> answer = headlessAnswer;
      if (answer != null && answer.test(headlessPanel)) doOKAction(); else doCancelAction();
      return;
    }
    if (dialog == null) init();
    dialog.setTitle(title);
    dialog.setVisible(true);
  }

  public boolean showAndGet() {
    show();
    return isOK();
  }
}
