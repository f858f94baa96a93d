// Stand-in for the host's tool window manager of a project: the registered tool windows by id.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registering an id twice returns the existing window here, where the platform rejects it.
 */
public final class ToolWindowManager {
  private static final Map<Project, ToolWindowManager> INSTANCES = new ConcurrentHashMap<>();
  private final Map<String, ToolWindow> windows = new ConcurrentHashMap<>();

  public static ToolWindowManager getInstance(Project project) {
    return INSTANCES.computeIfAbsent(project, p -> new ToolWindowManager());
  }

  public ToolWindow getToolWindow(String id) { return id == null ? null : windows.get(id); }

  public ToolWindow registerToolWindow(RegisterToolWindowTask task) {
    return windows.computeIfAbsent(task.getId(), id -> new ToolWindow(id, task.getAnchor()));
  }

  public void unregisterToolWindow(String id) { windows.remove(id); }
}
