// Stand-in for the host's run manager: the run configurations of a project.
package com.intellij.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RunManager {
  private static final Key<RunManager> KEY = Key.create("RunManager");
  private final Project project;
  private final List<RunnerAndConfigurationSettings> settings = new CopyOnWriteArrayList<>();

  private RunManager(Project project) { this.project = project; }

  public static synchronized RunManager getInstance(Project project) {
    RunManager manager = project.getUserData(KEY);
    if (manager == null) project.putUserData(KEY, manager = new RunManager(project));
    return manager;
  }

  public List<RunnerAndConfigurationSettings> getAllSettings() { return List.copyOf(settings); }
  public List<RunConfiguration> getAllConfigurationsList() { return settings.stream().map(RunnerAndConfigurationSettings::getConfiguration).toList(); }

  public RunnerAndConfigurationSettings createConfiguration(String name, ConfigurationFactory factory) {
    RunConfiguration configuration = factory.createTemplateConfiguration(project);
    configuration.setName(name);
    return new RunnerAndConfigurationSettings(configuration);
  }

  public void addConfiguration(RunnerAndConfigurationSettings settings) {
    // Always appends and publishes an added event, even for an entry with the same unique id; the
    // host instead replaces that entry and publishes a changed event.
    this.settings.add(settings);
    project.getMessageBus().syncPublisher(RunManagerListener.TOPIC).runConfigurationAdded(settings);
  }

  public void removeConfiguration(RunnerAndConfigurationSettings settings) {
    if (this.settings.remove(settings)) project.getMessageBus().syncPublisher(RunManagerListener.TOPIC).runConfigurationRemoved(settings);
  }
}
