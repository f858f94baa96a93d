// Stand-in for the host's group of actions.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public abstract class ActionGroup extends AnAction {
  public ActionGroup() {}
  public ActionGroup(String text, boolean popup) { super(text); }
  public ActionGroup(String text, String description, Icon icon) { super(text, description, icon); }

  public abstract AnAction[] getChildren(AnActionEvent e);

  private boolean performGroup;
  /** Whether clicking the group performs it instead of opening its children. */
  public boolean isPerformGroup() { return performGroup; }
  public void setPerformGroup(boolean value) { performGroup = value; }

  @Override public void actionPerformed(AnActionEvent e) {}
}
