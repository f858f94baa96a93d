// Stand-in for the host's context-menu installer: right clicks on a component show the popup of an action group.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public abstract class PopupHandler extends MouseAdapter {
  public abstract void invokePopup(java.awt.Component comp, int x, int y);

  @Override public void mousePressed(MouseEvent e) { if (e.isPopupTrigger()) invokePopup(e.getComponent(), e.getX(), e.getY()); }
  @Override public void mouseReleased(MouseEvent e) { if (e.isPopupTrigger()) invokePopup(e.getComponent(), e.getX(), e.getY()); }

  /**
   * Unlike the platform's action popup menu, this stub shows only the group's direct children by
   * their template text, skips those with no text, and runs them with an empty data context.
   */
  public static PopupHandler installPopupMenu(JComponent component, String groupId, String place) {
    PopupHandler handler = new PopupHandler() {
      @Override public void invokePopup(java.awt.Component comp, int x, int y) {
        AnAction group = ActionManager.getInstance().getAction(groupId);
        if (!(group instanceof ActionGroup actionGroup)) return;
        JPopupMenu menu = new JPopupMenu();
        for (AnAction action : actionGroup.getChildren(null)) {
          String text = action.getTemplatePresentation().getText();
          if (text == null) continue;
          JMenuItem item = new JMenuItem(text);
          item.addActionListener(ev -> action.actionPerformed(com.intellij.openapi.actionSystem.AnActionEvent.createEvent(
            com.intellij.openapi.actionSystem.DataContext.EMPTY_CONTEXT, action.getTemplatePresentation(), place, null)));
          menu.add(item);
        }
        menu.show(comp, x, y);
      }
    };
    component.addMouseListener(handler);
    return handler;
  }
}
