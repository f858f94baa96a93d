// Stand-in for the host's action shown on a notification; it knows the notification it belongs to.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public abstract class NotificationAction extends AnAction {
  public NotificationAction(String text) { super(text); }

  public abstract void actionPerformed(AnActionEvent e, Notification notification);

  @Override
  public void actionPerformed(AnActionEvent e) {
    throw new UnsupportedOperationException("stand-in host: a notification action runs with its notification");
  }

  /** An action that runs the runnable and expires the notification. */
  public static NotificationAction createSimpleExpiring(String text, Runnable action) {
    return new NotificationAction(text) {
      @Override
      public void actionPerformed(AnActionEvent e, Notification notification) {
        notification.expire();
        action.run();
      }
    };
  }

  public static NotificationAction createSimple(String text, Runnable action) {
    return new NotificationAction(text) {
      @Override
      public void actionPerformed(com.intellij.openapi.actionSystem.AnActionEvent e, Notification notification) { action.run(); }
    };
  }
}
