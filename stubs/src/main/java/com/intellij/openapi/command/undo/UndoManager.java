// Stand-in for the host's undo manager: a stack of undoable steps, per project.
package com.intellij.openapi.command.undo;

import com.intellij.openapi.project.Project;
import java.util.ArrayDeque;
import java.util.Deque;

public class UndoManager {
  private final Deque<UndoableAction> undoStack = new ArrayDeque<>();
  private final Deque<UndoableAction> redoStack = new ArrayDeque<>();

  private static final UndoManager GLOBAL = new UndoManager();

  public static UndoManager getInstance(Project project) { return project.getService(UndoManager.class); }
  /** The undo history of actions that belong to no project. */
  public static UndoManager getGlobalInstance() { return GLOBAL; }

  public void undoableActionPerformed(UndoableAction action) {
    undoStack.push(action);
    redoStack.clear();
  }

  public boolean isUndoAvailable() { return !undoStack.isEmpty(); }
  public boolean isRedoAvailable() { return !redoStack.isEmpty(); }

  private boolean undoInProgress;
  private boolean redoInProgress;

  public boolean isUndoInProgress() { return undoInProgress; }
  public boolean isRedoInProgress() { return redoInProgress; }

  /**
   * Unlike the host's, undo and redo here take no editor and pop the stack for the whole project.
   */
  public void undo() {
    UndoableAction action = undoStack.pop();
    undoInProgress = true;
    try { action.undo(); } finally { undoInProgress = false; }
    redoStack.push(action);
  }

  public void redo() {
    UndoableAction action = redoStack.pop();
    redoInProgress = true;
    try { action.redo(); } finally { redoInProgress = false; }
    undoStack.push(action);
  }
}
