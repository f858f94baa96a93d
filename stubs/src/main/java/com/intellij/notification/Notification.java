// Stand-in for the host's notification: a titled message of a group; notify() writes it to the log.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

/**
 * notify only logs type, title and content as a warning, where the host shows the notification;
 * expire only sets the flag, where the host also hides it.
 */
public class Notification {
  private final String groupId;
  private final String title;
  private final String content;
  private final NotificationType type;
  private final List<AnAction> actions = new ArrayList<>();
  private String displayId;
  private boolean expired;
  private NotificationListener listener;

  public Notification(String groupId, String title, String content, NotificationType type) {
    this.groupId = groupId;
    this.title = title;
    this.content = content;
    this.type = type;
  }

  public Notification(String groupId, String content, NotificationType type) { this(groupId, "", content, type); }

  public String getGroupId() { return groupId; }
  public String getTitle() { return title; }
  public String getContent() { return content; }
  public NotificationType getType() { return type; }
  public List<AnAction> getActions() { return actions; }
  public String getDisplayId() { return displayId; }
  public boolean isExpired() { return expired; }

  public Notification setDisplayId(String displayId) { this.displayId = displayId; return this; }

  public Notification addAction(AnAction action) { actions.add(action); return this; }
  public Notification setListener(NotificationListener listener) { this.listener = listener; return this; }
  public NotificationListener getListener() { return listener; }

  public void expire() { expired = true; }

  public void notify(Project project) {
    Logger.getInstance(groupId).warn(type + ": " + title + (title.isEmpty() ? "" : ": ") + content);
  }
}
