// Stand-in for the host's copy action settings: whether copy and cut do nothing without a selection (the
// "editor.skip.copy.and.cut.for.empty.selection" registry value, a system property here).
package com.intellij.openapi.editor.actions;

public final class CopyAction {
  private CopyAction() {}

  public static boolean isSkipCopyPasteForEmptySelection() {
    return Boolean.getBoolean("editor.skip.copy.and.cut.for.empty.selection");
  }
}
