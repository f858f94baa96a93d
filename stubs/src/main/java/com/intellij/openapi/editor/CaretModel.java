// Stand-in for the host's set of carets of an editor.
package com.intellij.openapi.editor;

import java.util.List;

public interface CaretModel {
  Caret getPrimaryCaret();
  Caret getCurrentCaret();
  List<Caret> getAllCarets();
  int getCaretCount();
  int getOffset();
  LogicalPosition getLogicalPosition();
  VisualPosition getVisualPosition();
  void moveToOffset(int offset);
  void moveToLogicalPosition(LogicalPosition pos);
  void moveToVisualPosition(VisualPosition pos);
  Caret addCaret(LogicalPosition pos, boolean makePrimary);
  boolean removeCaret(Caret caret);
  void removeSecondaryCarets();
  void runForEachCaret(CaretAction action);
  void runBatchCaretOperation(Runnable runnable);
  /** Whether the editor can have more than one caret; the stand-in editors can. */
  default boolean supportsMultipleCarets() { return true; }
  void addCaretListener(com.intellij.openapi.editor.event.CaretListener listener);
  void removeCaretListener(com.intellij.openapi.editor.event.CaretListener listener);
  /** Adds the listener until the parent is disposed. */
  default void addCaretListener(com.intellij.openapi.editor.event.CaretListener listener, com.intellij.openapi.Disposable parent) {
    addCaretListener(listener);
    com.intellij.openapi.util.Disposer.register(parent, () -> removeCaretListener(listener));
  }
}
