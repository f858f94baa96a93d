// Stand-in for the host's user customization of action groups; the stand-in host keeps none, so a group is the registered one.
package com.intellij.ide.ui.customization;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;

public class CustomActionsSchema {
  private static final CustomActionsSchema INSTANCE = new CustomActionsSchema();

  public static CustomActionsSchema getInstance() { return INSTANCE; }

  public AnAction getCorrectedAction(String id) { return ActionManager.getInstance().getAction(id); }
}
