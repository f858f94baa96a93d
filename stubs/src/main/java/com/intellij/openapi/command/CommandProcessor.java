// Stand-in for the host's command processor: runs a named, undoable command (the stand-in host keeps no undo history).
package com.intellij.openapi.command;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;

public class CommandProcessor {
  private static final CommandProcessor INSTANCE = new CommandProcessor();
  private final ThreadLocal<String> currentCommandName = new ThreadLocal<>();
  private Object currentGroupId;

  public static CommandProcessor getInstance() { return INSTANCE; }

  public void executeCommand(Project project, Runnable runnable, String name, Object groupId) {
    executeCommand(project, runnable, name, groupId, null);
  }

  /**
   * groupId and document are ignored; the host uses the group id to merge commands into one undo
   * step.
   */
  public void executeCommand(Project project, Runnable runnable, String name, Object groupId, Document document) {
    String outer = currentCommandName.get();
    currentCommandName.set(name == null ? "" : name);
    try { runnable.run(); } finally { currentCommandName.set(outer); }
  }

  public void setCurrentCommandGroupId(Object groupId) { currentGroupId = groupId; }
  public Object getCurrentCommandGroupId() { return currentGroupId; }
  public String getCurrentCommandName() { return currentCommandName.get(); }
  private boolean undoTransparent;

  /** Runs a change that the undo history does not record as a step of its own. */
  public void runUndoTransparentAction(Runnable action) {
    boolean outer = undoTransparent;
    undoTransparent = true;
    try { action.run(); } finally { undoTransparent = outer; }
  }

  public boolean isUndoTransparentActionInProgress() { return undoTransparent; }
}
