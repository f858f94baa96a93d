// Stand-in for the host's helper that removes a click listener from a component.
package com.intellij.ui;

import java.awt.Component;

public final class ListenerUtil {
  private ListenerUtil() {}

  public static void addClickListener(Component component, ClickListener listener) { listener.installOn(component); }

  public static void removeClickListener(Component component, ClickListener listener) { listener.uninstall(component); }
}
