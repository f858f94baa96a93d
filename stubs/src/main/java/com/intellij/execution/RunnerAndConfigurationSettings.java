// Stand-in for the host's stored run configuration entry: the configuration and its unique id.
package com.intellij.execution;

import com.intellij.execution.configurations.RunConfiguration;

public class RunnerAndConfigurationSettings {
  private final RunConfiguration configuration;

  public RunnerAndConfigurationSettings(RunConfiguration configuration) { this.configuration = configuration; }

  public RunConfiguration getConfiguration() { return configuration; }
  public String getName() { return configuration.getName(); }
  public String getUniqueID() { return configuration.getType().getId() + "." + configuration.getName(); }
}
