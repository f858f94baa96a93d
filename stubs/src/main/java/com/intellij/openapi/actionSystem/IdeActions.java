// Stand-in for the host's action ids.
package com.intellij.openapi.actionSystem;

public final class IdeActions {
  public static final String ACTION_EDITOR_COPY = "EditorCopy";
  public static final String ACTION_EDITOR_CUT = "EditorCut";
  public static final String ACTION_EDITOR_PASTE = "EditorPaste";

  private IdeActions() {}
}
