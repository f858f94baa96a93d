// Stand-in for the host's extended tool window manager; the stand-in hands out the project's ToolWindowManager.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindowManager;

public final class ToolWindowManagerEx {
  private ToolWindowManagerEx() { }

  public static ToolWindowManager getInstanceEx(Project project) { return ToolWindowManager.getInstance(project); }
}
