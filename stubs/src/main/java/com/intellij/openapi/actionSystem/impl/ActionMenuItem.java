// Stand-in for the host's menu item that shows an action.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.AnAction;
import javax.swing.JMenuItem;

public class ActionMenuItem extends JMenuItem {
  private final AnAction action;

  public ActionMenuItem(AnAction action, String text) {
    super(text);
    this.action = action;
  }

  public AnAction getAnAction() { return action; }
}
