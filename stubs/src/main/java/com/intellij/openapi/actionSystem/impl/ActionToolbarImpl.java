// Stand-in for the host's toolbar of actions: a button for each action of its group (groups that are not popups give their
// actions in place, separators a line), updated in the data context of its target component; a click performs the action.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.ActionUiKind;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.actionSystem.ex.ActionUtil;
import com.intellij.openapi.diagnostic.Logger;
import java.awt.FlowLayout;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class ActionToolbarImpl extends JPanel implements ActionToolbar {
  private final String place;
  private final ActionGroup group;
  private final boolean horizontal;
  private JComponent target;

  public ActionToolbarImpl(String place, ActionGroup group, boolean horizontal) {
    this.place = place;
    this.group = group;
    this.horizontal = horizontal;
    if (horizontal) setLayout(new FlowLayout(FlowLayout.LEFT, 2, 0));
    else setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
  }

  @Override public JComponent getComponent() { return this; }
  @Override public JComponent getTargetComponent() { return target; }

  @Override public void setTargetComponent(JComponent component) {
    target = component;
    if (component != null) updateActionsImmediately();
  }

  /** The context the toolbar's actions are updated and performed in: its target's, or its own. */
  public DataContext getDataContext() { return DataManager.getInstance().getDataContext(target != null ? target : this); }

  /** Makes the buttons anew from the group's actions as they are now. */
  public void updateActionsImmediately() {
    removeAll();
    fill(group, getDataContext());
    revalidate();
    repaint();
  }

  private void fill(ActionGroup actionGroup, DataContext context) {
    for (AnAction action : actionGroup.getChildren(AnActionEvent.createEvent(context, actionGroup.getTemplatePresentation().clone(), place, ActionUiKind.TOOLBAR, null))) {
      if (action instanceof Separator) {
        add(new JSeparator(horizontal ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL));
        continue;
      }
      Presentation presentation = action.getTemplatePresentation().clone();
      try {
        action.update(AnActionEvent.createEvent(context, presentation, place, ActionUiKind.TOOLBAR, null));
      }
      catch (RuntimeException e) {
        Logger.getInstance(ActionToolbarImpl.class).error("Update of " + action + " failed", e);
        presentation.setVisible(false);
      }
      if (action instanceof ActionGroup inner && !presentation.isPopupGroup() && !inner.isPerformGroup()) {
        if (presentation.isVisible()) fill(inner, context);
        continue;
      }
      boolean withText = action instanceof ActionGroup || Boolean.TRUE.equals(presentation.getClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR));
      ActionButton button = withText ? new ActionButtonWithText(action, presentation, place, DEFAULT_MINIMUM_BUTTON_SIZE)
                                     : new ActionButton(action, presentation, place, DEFAULT_MINIMUM_BUTTON_SIZE);
      button.setVisible(presentation.isVisible());
      add(button);
    }
  }
}
