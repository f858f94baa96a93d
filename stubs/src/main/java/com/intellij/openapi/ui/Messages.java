// Stand-in for the host's message dialogs, shown with Swing's option pane.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Unlike the host, whose dialogs all answer through test dialogs in tests, only showInputDialog
 * does here; the others open option panes, which throw in headless runs.
 */
public final class Messages {
  public static final int YES = 0;
  public static final int OK = 0;
  public static final int NO = 1;
  public static final int CANCEL = 2;

  private Messages() {}

  public static Icon getQuestionIcon() { return UIManager.getIcon("OptionPane.questionIcon"); }
  public static Icon getWarningIcon() { return UIManager.getIcon("OptionPane.warningIcon"); }
  public static Icon getErrorIcon() { return UIManager.getIcon("OptionPane.errorIcon"); }

  /**
   * The project is ignored and the pane gets no parent, where the host places its dialog over the
   * project's window.
   */
  public static void showInfoMessage(Project project, String message, String title) {
    JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE);
  }

  public static void showErrorDialog(Project project, String message, String title) {
    JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
  }

  public static void showErrorDialog(String message, String title) { showErrorDialog(null, message, title); }

  /** The dialog with [moreInfo] shown under the message. */
  public static int showDialog(Project project, String message, String title, String moreInfo, String[] options,
                               int defaultOptionIndex, int focusedOptionIndex, Icon icon) {
    // The focusedOptionIndex argument is ignored in this stub.
    return showDialog(project, moreInfo == null ? message : message + "\n\n" + moreInfo, title, options, defaultOptionIndex, icon);
  }

  public static int showDialog(Project project, String message, String title, String[] options, int defaultOptionIndex, Icon icon) {
    return JOptionPane.showOptionDialog(null, message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, icon, options,
                                        options.length > defaultOptionIndex && defaultOptionIndex >= 0 ? options[defaultOptionIndex] : null);
  }

  public static int showYesNoDialog(Project project, String message, String title, Icon icon) {
    int answer = JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, icon);
    return answer == JOptionPane.YES_OPTION ? YES : NO;
  }

  public static String getCancelButton() { return UIManager.getString("OptionPane.cancelButtonText"); }
  public static String getOkButton() { return UIManager.getString("OptionPane.okButtonText"); }

  public static void showWarningDialog(Project project, String message, String title) {
    JOptionPane.showMessageDialog(null, message, title, JOptionPane.WARNING_MESSAGE);
  }

  /** The index of the chosen value, or -1 when cancelled. */
  public static int showChooseDialog(Project project, String message, String title, Icon icon, String[] values, String initialValue) {
    Object choice = JOptionPane.showInputDialog(null, message, title, JOptionPane.QUESTION_MESSAGE, icon, values, initialValue);
    return choice == null ? -1 : java.util.Arrays.asList(values).indexOf(choice);
  }

  public static int showOkCancelDialog(String message, String title, Icon icon) {
    return showOkCancelDialog(null, message, title, getOkButton(), getCancelButton(), icon);
  }

  public static int showOkCancelDialog(Project project, String message, String title, String okText, String cancelText, Icon icon) {
    return showDialog(project, message, title, new String[]{okText, cancelText}, 0, icon) == 0 ? OK : CANCEL;
  }

  public static String showPasswordDialog(Project project, String message, String title, Icon icon) {
    javax.swing.JPasswordField field = new javax.swing.JPasswordField();
    int answer = JOptionPane.showConfirmDialog(null, new Object[]{message, field}, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, icon);
    return answer == JOptionPane.OK_OPTION ? new String(field.getPassword()) : null;
  }

  /**
   * The validator is ignored here, so any text comes back on OK; the host checks it before
   * enabling OK.
   */
  public static String showMultilineInputDialog(Project project, String message, String title, String initialValue, Icon icon,
                                                InputValidator validator) {
    javax.swing.JTextArea area = new javax.swing.JTextArea(initialValue, 5, 40);
    int answer = JOptionPane.showConfirmDialog(null, new Object[]{message, new javax.swing.JScrollPane(area)}, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, icon);
    return answer == JOptionPane.OK_OPTION ? area.getText() : null;
  }
  /** The text typed, or null when cancelled; a test's input dialog answers in its place when one is set. */
  public static String showInputDialog(Project project, String message, String title, Icon icon) {
    TestInputDialog test = TestDialogManager.getTestInputDialog();
    if (test != null) return test.show(message);
    return JOptionPane.showInputDialog(null, message, title, JOptionPane.QUESTION_MESSAGE);
  }
}
