// Stand-in for the host's quick action a user may add to a customizable toolbar.
package com.intellij.ide.ui.customization;

import java.util.List;
import javax.swing.Icon;

public class ToolbarAddQuickActionInfo {
  private final List<String> actionIds;
  private final String name;
  private final Icon icon;
  private final GroupEnd insertStrategy;

  public ToolbarAddQuickActionInfo(List<String> actionIds, String name, Icon icon, GroupEnd insertStrategy) {
    this.actionIds = actionIds;
    this.name = name;
    this.icon = icon;
    this.insertStrategy = insertStrategy;
  }

  public List<String> getActionIds() { return actionIds; }
  public String getName() { return name; }
  public Icon getIcon() { return icon; }
  public GroupEnd getInsertStrategy() { return insertStrategy; }
}
