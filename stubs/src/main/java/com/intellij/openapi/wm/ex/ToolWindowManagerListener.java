// Stand-in for the host's listener of tool window changes (shown, hidden, activated).
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import java.util.EventListener;

public interface ToolWindowManagerListener extends EventListener {
  com.intellij.util.messages.Topic<ToolWindowManagerListener> TOPIC = new com.intellij.util.messages.Topic<>("ToolWindowManagerListener", ToolWindowManagerListener.class);

  enum ToolWindowManagerEventType { ActivateToolWindow, HideToolWindow, ShowToolWindow }

  default void stateChanged(ToolWindowManager toolWindowManager, ToolWindow toolWindow, ToolWindowManagerEventType changeType) { }
}
