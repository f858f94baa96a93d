// Stand-in for the host's placement of a quick action at the end of a toolbar group.
package com.intellij.ide.ui.customization;

public class GroupEnd {
  private final String groupId;
  private final String actionId;

  public GroupEnd(String groupId, String actionId) { this.groupId = groupId; this.actionId = actionId; }

  public String getGroupId() { return groupId; }
  public String getActionId() { return actionId; }
}
