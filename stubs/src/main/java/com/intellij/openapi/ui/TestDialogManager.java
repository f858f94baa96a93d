// Stand-in for the host's test dialog manager: the answer a test sets for input dialogs, or null for a real dialog.
package com.intellij.openapi.ui;

public final class TestDialogManager {
  private static volatile TestInputDialog testInputDialog;

  private TestDialogManager() {}

  public static TestInputDialog getTestInputDialog() { return testInputDialog; }

  /** Sets the answer; returns the one set before. */
  public static TestInputDialog setTestInputDialog(TestInputDialog dialog) {
    TestInputDialog old = testInputDialog;
    testInputDialog = dialog;
    return old;
  }
}
