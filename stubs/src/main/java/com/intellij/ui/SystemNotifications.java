// Stand-in for the host's notifications of the operating system; the stand-in host has none to show.
package com.intellij.ui;

public class SystemNotifications {
  private static final SystemNotifications INSTANCE = new SystemNotifications();

  public static SystemNotifications getInstance() { return INSTANCE; }

  public void notify(String notificationName, String title, String text) {}
}
