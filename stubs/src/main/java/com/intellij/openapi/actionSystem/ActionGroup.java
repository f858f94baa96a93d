// Stand-in for the host's group of actions.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public abstract class ActionGroup extends AnAction {
  public ActionGroup() {}
  public ActionGroup(String text, boolean popup) { super(text); }
  public ActionGroup(String text, String description, Icon icon) { super(text, description, icon); }

  public abstract AnAction[] getChildren(AnActionEvent e);

  @Override public void actionPerformed(AnActionEvent e) {}
}
