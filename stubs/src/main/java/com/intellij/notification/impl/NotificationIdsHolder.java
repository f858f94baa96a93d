// Stand-in for the host's extension that names the notification ids a plug-in shows.
package com.intellij.notification.impl;

import java.util.List;

public interface NotificationIdsHolder {
  List<String> getNotificationIds();
}
