// Stand-in for the host's listener of links in a notification's text.
package com.intellij.notification;

import javax.swing.event.HyperlinkEvent;

public interface NotificationListener {
  void hyperlinkUpdate(Notification notification, HyperlinkEvent event);

  /** Opens a link's URL in the browser. */
  NotificationListener URL_OPENING_LISTENER = (notification, event) -> {
    if (event.getURL() != null) com.intellij.ide.BrowserUtil.browse(event.getURL().toString());
  };
}
