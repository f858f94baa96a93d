// Stand-in for the host's caret: a position in an editor with an optional selection.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.UserDataHolder;

public interface Caret extends UserDataHolder {
  Editor getEditor();
  CaretModel getCaretModel();
  boolean isValid();
  int getOffset();
  LogicalPosition getLogicalPosition();
  VisualPosition getVisualPosition();
  void moveToOffset(int offset);
  void moveToLogicalPosition(LogicalPosition pos);
  void moveToVisualPosition(VisualPosition pos);
  void moveCaretRelatively(int columnShift, int lineShift, boolean withSelection, boolean scrollToCaret);
  boolean hasSelection();
  int getSelectionStart();
  int getSelectionEnd();
  String getSelectedText();
  void setSelection(int startOffset, int endOffset);

  /** Selects the caret's whole line, its line break included when there is one. */
  default void selectLineAtCaret() {
    Document document = getEditor().getDocument();
    int line = getLogicalPosition().line;
    int end = line + 1 < document.getLineCount() ? document.getLineStartOffset(line + 1) : document.getLineEndOffset(line);
    setSelection(document.getLineStartOffset(line), end);
  }
  void removeSelection();
}
