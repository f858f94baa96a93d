// Stand-in for the host's notification group: creates notifications under its id.
package com.intellij.notification;

/**
 * Keeps only an id, where the host's group also has a display type.
 */
public class NotificationGroup {
  private final String displayId;

  public NotificationGroup(String displayId) { this.displayId = displayId; }

  public String getDisplayId() { return displayId; }

  public Notification createNotification(String content, NotificationType type) {
    return new Notification(displayId, content, type);
  }

  public Notification createNotification(String title, String content, NotificationType type) {
    return new Notification(displayId, title, content, type);
  }

  public Notification createNotification(String content, com.intellij.openapi.ui.MessageType type) {
    return new Notification(displayId, content, type.toNotificationType());
  }
}
