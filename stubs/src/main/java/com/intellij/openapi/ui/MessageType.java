// Stand-in for the host's message kinds of balloons and notifications.
package com.intellij.openapi.ui;

import com.intellij.notification.NotificationType;

public final class MessageType {
  public static final MessageType ERROR = new MessageType(NotificationType.ERROR);
  public static final MessageType INFO = new MessageType(NotificationType.INFORMATION);
  public static final MessageType WARNING = new MessageType(NotificationType.WARNING);

  private final NotificationType notificationType;

  private MessageType(NotificationType notificationType) { this.notificationType = notificationType; }

  public NotificationType toNotificationType() { return notificationType; }

  /**
   * Fixed AWT colors here, unlike the host's theme-dependent ones.
   */
  public java.awt.Color getTitleForeground() {
    return this == ERROR ? java.awt.Color.RED : this == WARNING ? java.awt.Color.ORANGE : java.awt.Color.BLACK;
  }
}
