// Stand-in for the host's keeper of an editor's scrolling position across a document change.
package com.intellij.openapi.editor.ex.util;

import com.intellij.openapi.editor.Editor;

public final class EditorScrollingPositionKeeper {
  private EditorScrollingPositionKeeper() {}

  /** Runs the task; the stand-in editor keeps no scrolling position to restore. */
  public static void perform(Editor editor, boolean stopAnimation, Runnable task) { task.run(); }
}
