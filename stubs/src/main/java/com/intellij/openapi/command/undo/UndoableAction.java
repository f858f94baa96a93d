// Stand-in for the host's step that the undo manager can undo and redo.
package com.intellij.openapi.command.undo;

public interface UndoableAction {
  void undo();
  void redo();
  DocumentReference[] getAffectedDocuments();
  boolean isGlobal();
}
