// Stand-in for the host's helper that runs an action once a component is first shown.
package com.intellij.util.ui.update;

import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

public final class UiNotifyConnector {
  private UiNotifyConnector() {}

  public static void doWhenFirstShown(Component component, Runnable runnable) {
    if (component.isShowing()) { runnable.run(); return; }
    component.addHierarchyListener(new HierarchyListener() {
      @Override public void hierarchyChanged(HierarchyEvent e) {
        if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && component.isShowing()) {
          component.removeHierarchyListener(this);
          runnable.run();
        }
      }
    });
  }
}
