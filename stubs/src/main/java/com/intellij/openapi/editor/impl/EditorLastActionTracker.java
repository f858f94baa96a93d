// Stand-in for the host's record of the last action run in an editor.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.application.ApplicationManager;

public class EditorLastActionTracker {
  private volatile String lastActionId;

  public static EditorLastActionTracker getInstance() { return ApplicationManager.getApplication().getService(EditorLastActionTracker.class); }

  /** Called by the host's action system after it runs an action in an editor. */
  public void actionPerformed(String actionId) { lastActionId = actionId; }

  public String getLastActionId() { return lastActionId; }
}
