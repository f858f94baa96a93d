// Stand-in for the host's history of started run configurations of a project.
package com.intellij.execution.ui;

import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RunConfigurationStartHistory {
  private static final Map<Project, RunConfigurationStartHistory> INSTANCES = new ConcurrentHashMap<>();
  private final List<RunnerAndConfigurationSettings> history = new CopyOnWriteArrayList<>();

  /**
   * One history per project is held in a static map here, where the host uses a project service.
   */
  public static RunConfigurationStartHistory getInstance(Project project) { return INSTANCES.computeIfAbsent(project, p -> new RunConfigurationStartHistory()); }

  public void register(RunnerAndConfigurationSettings settings) {
    history.remove(settings);
    history.add(0, settings);
  }

  public List<RunnerAndConfigurationSettings> history() { return history; }
}
