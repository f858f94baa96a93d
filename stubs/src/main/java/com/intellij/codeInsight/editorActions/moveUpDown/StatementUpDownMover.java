// Stand-in for the host's mover of lines or statements up and down: it says what moves where, and may act before the move.
package com.intellij.codeInsight.editorActions.moveUpDown;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

public abstract class StatementUpDownMover {
  public static class MoveInfo {
    /** The lines to move. */
    public LineRange toMove;
    /** The lines they change places with; equal to toMove when nothing moves. */
    public LineRange toMove2;
    public boolean indentTarget = true;
    public boolean indentSource = true;
  }

  /** Fills [info] and returns true when this mover handles the move. */
  public abstract boolean checkAvailable(Editor editor, PsiFile file, MoveInfo info, boolean down);

  public void beforeMove(Editor editor, MoveInfo info, boolean down) {}
}
