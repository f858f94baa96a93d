// Stand-in for the host's popup factory; popups need the IDE's window system, which the stand-in host does not have.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.util.Condition;
import javax.swing.JComponent;

public abstract class JBPopupFactory {
  public enum ActionSelectionAid { NUMBERING, ALPHA_NUMBERING, SPEEDSEARCH, MNEMONICS }

  public static JBPopupFactory getInstance() {
    return com.intellij.openapi.application.ApplicationManager.getApplication().getService(JBPopupFactory.class);
  }

  public abstract ComponentPopupBuilder createComponentPopupBuilder(JComponent content, JComponent preferableFocusComponent);
  /** A popup that shows a message. */
  public JBPopup createMessage(String text) { return createComponentPopupBuilder(new javax.swing.JLabel(text), null).createPopup(); }

  public abstract JBPopup createActionGroupPopup(String title, ActionGroup actionGroup, DataContext dataContext,
                                                 ActionSelectionAid aid, boolean showDisabledActions, Runnable disposeCallback,
                                                 int maxRowCount, Condition<? super AnAction> preselectActionCondition,
                                                 String actionPlace);

  public ListPopup createActionGroupPopup(String title, ActionGroup actionGroup, DataContext dataContext,
                                          ActionSelectionAid aid, boolean showDisabledActions) {
    return (ListPopup)createActionGroupPopup(title, actionGroup, dataContext, aid, showDisabledActions, null, -1, null, null);
  }

  public JBPopup createActionGroupPopup(String title, ActionGroup actionGroup, DataContext dataContext,
                                        ActionSelectionAid aid, boolean showDisabledActions, Runnable disposeCallback) {
    return createActionGroupPopup(title, actionGroup, dataContext, aid, showDisabledActions, disposeCallback, -1, null, null);
  }

  /**
   * This stub builds its own balloon, which only records its target and draws nothing, unlike
   * IntelliJ, where the factory's balloon is shown on screen.
   */
  public BalloonBuilder createBalloonBuilder(javax.swing.JComponent content) { return new BalloonBuilder(content); }
}
