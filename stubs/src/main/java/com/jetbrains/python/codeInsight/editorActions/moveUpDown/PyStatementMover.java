// Stand-in for the Python plug-in's statement mover: the stand-in host has no Python syntax tree, so it moves the selected lines as the line mover does, the source range being a MyLineRange.
package com.jetbrains.python.codeInsight.editorActions.moveUpDown;

import com.intellij.codeInsight.editorActions.moveUpDown.LineMover;
import com.intellij.codeInsight.editorActions.moveUpDown.LineRange;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public class PyStatementMover extends LineMover {
  @Override
  public boolean checkAvailable(Editor editor, PsiFile file, MoveInfo info, boolean down) {
    if (!super.checkAvailable(editor, file, info, down)) return false;
    info.toMove = new MyLineRange(info.toMove.startLine, info.toMove.endLine);
    return true;
  }

  /** The lines of the statements being moved. */
  public static class MyLineRange extends LineRange {
    public MyLineRange(int startLine, int endLine) { super(startLine, endLine); }
  }

  /** A target inside a scope (a block's statement list); the anchor is the element the moved lines go next to. */
  public static class ScopeRange extends LineRange {
    private final PsiElement anchor;
    private final boolean theSameLevel;

    public ScopeRange(PsiElement anchor, boolean theSameLevel, int startLine, int endLine) {
      super(startLine, endLine);
      this.anchor = anchor;
      this.theSameLevel = theSameLevel;
    }

    public PsiElement getAnchor() { return anchor; }
    public boolean isTheSameLevel() { return theSameLevel; }
  }
}
