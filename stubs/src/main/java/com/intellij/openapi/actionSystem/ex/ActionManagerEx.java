// Stand-in for the host's extended action manager: the one action manager, which also remembers the id of the last action it performed.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.ActionManager;

public class ActionManagerEx extends ActionManager {
  private volatile String lastPreformedActionId;

  public static ActionManagerEx getInstanceEx() { return (ActionManagerEx)ActionManager.getInstance(); }

  public String getLastPreformedActionId() { return lastPreformedActionId; }

  public void setLastPreformedActionId(String id) { lastPreformedActionId = id; }
}
