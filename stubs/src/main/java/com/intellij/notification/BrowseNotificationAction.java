// Stand-in for the host's notification action that opens a URL in the browser.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnActionEvent;

public class BrowseNotificationAction extends NotificationAction {
  private final String url;

  public BrowseNotificationAction(String text, String url) {
    super(text);
    this.url = url;
  }

  @Override
  public void actionPerformed(AnActionEvent e, Notification notification) { com.intellij.ide.BrowserUtil.browse(url); }
}
