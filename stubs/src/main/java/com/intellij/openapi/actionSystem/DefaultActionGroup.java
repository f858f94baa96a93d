// Stand-in for the host's plain list of actions.
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps its children in insertion order and accepts the same action twice, where the host reports
 * a repeated add.
 */
public class DefaultActionGroup extends ActionGroup {
  private final List<AnAction> actions = new ArrayList<>();

  public DefaultActionGroup() {}
  public DefaultActionGroup(AnAction... actions) { this.actions.addAll(Arrays.asList(actions)); }
  public DefaultActionGroup(List<? extends AnAction> actions) { this.actions.addAll(actions); }
  public DefaultActionGroup(String name, boolean popup) { super(name, popup); }

  public void add(AnAction action) { actions.add(action); }
  public void addAll(List<? extends AnAction> list) { actions.addAll(list); }
  public void addSeparator() { actions.add(Separator.getInstance()); }
  public void remove(AnAction action) { actions.remove(action); }
  public void removeAll() { actions.clear(); }
  public int getChildrenCount() { return actions.size(); }
  public AnAction[] getChildActionsOrStubs() { return actions.toArray(new AnAction[0]); }
  @Override public AnAction[] getChildren(AnActionEvent e) { return actions.toArray(new AnAction[0]); }
}
