// Stand-in for the host's mover of whole lines: the selected lines (or the caret's line) change places with the line above or below.
package com.intellij.codeInsight.editorActions.moveUpDown;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.psi.PsiFile;

public class LineMover extends StatementUpDownMover {
  @Override
  public boolean checkAvailable(Editor editor, PsiFile file, MoveInfo info, boolean down) {
    Document document = editor.getDocument();
    SelectionModel selection = editor.getSelectionModel();
    int startLine;
    int endLine;
    if (selection.hasSelection()) {
      startLine = document.getLineNumber(selection.getSelectionStart());
      int end = selection.getSelectionEnd();
      endLine = document.getLineNumber(end) + 1;
      // A selection ending at a line start does not take that line.
      if (endLine - 1 > startLine && document.getLineStartOffset(endLine - 1) == end) endLine--;
    }
    else {
      startLine = editor.getCaretModel().getLogicalPosition().line;
      endLine = startLine + 1;
    }
    if (down ? endLine >= document.getLineCount() : startLine == 0) return false;
    info.toMove = new LineRange(startLine, endLine);
    info.toMove2 = down ? new LineRange(endLine, endLine + 1) : new LineRange(startLine - 1, startLine);
    return true;
  }
}
