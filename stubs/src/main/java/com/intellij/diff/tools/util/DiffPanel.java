// Stand-in for the host's panel of a diff viewer: its editors and the notifications above them.
package com.intellij.diff.tools.util;

import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class DiffPanel extends JPanel {
  private final List<JComponent> notifications = new ArrayList<>();

  public List<JComponent> getNotifications() { return List.copyOf(notifications); }
  public void addNotification(JComponent notification) { notifications.add(notification); }
  public void resetNotifications() { notifications.clear(); }
}
