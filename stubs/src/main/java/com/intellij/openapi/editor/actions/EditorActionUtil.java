// Stand-in for the host's editor action helpers: the command group that joins consecutive deletes into one undo step.
package com.intellij.openapi.editor.actions;

public final class EditorActionUtil {
  public static final Object DELETE_COMMAND_GROUP = "DeleteCommandGroup";

  private EditorActionUtil() {}
}
