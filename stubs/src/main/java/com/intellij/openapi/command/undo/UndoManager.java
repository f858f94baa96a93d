// Stand-in for the host's undo manager: a stack of undoable steps, per project.
package com.intellij.openapi.command.undo;

import com.intellij.openapi.project.Project;
import java.util.ArrayDeque;
import java.util.Deque;

public class UndoManager {
  private final Deque<UndoableAction> undoStack = new ArrayDeque<>();
  private final Deque<UndoableAction> redoStack = new ArrayDeque<>();

  public static UndoManager getInstance(Project project) { return project.getService(UndoManager.class); }

  public void undoableActionPerformed(UndoableAction action) {
    undoStack.push(action);
    redoStack.clear();
  }

  public boolean isUndoAvailable() { return !undoStack.isEmpty(); }
  public boolean isRedoAvailable() { return !redoStack.isEmpty(); }

  public void undo() {
    UndoableAction action = undoStack.pop();
    action.undo();
    redoStack.push(action);
  }

  public void redo() {
    UndoableAction action = redoStack.pop();
    action.redo();
    undoStack.push(action);
  }
}
