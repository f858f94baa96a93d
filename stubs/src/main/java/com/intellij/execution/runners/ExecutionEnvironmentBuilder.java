// Stand-in for the host's builder of an execution environment from a runner and run settings.
package com.intellij.execution.runners;

import com.intellij.execution.Executor;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.openapi.project.Project;

public final class ExecutionEnvironmentBuilder {
  private final Project project;
  private final Executor executor;
  private ProgramRunner<?> runner;
  private RunnerAndConfigurationSettings settings;

  public ExecutionEnvironmentBuilder(Project project, Executor executor) {
    this.project = project;
    this.executor = executor;
  }

  public ExecutionEnvironmentBuilder runnerAndSettings(ProgramRunner<?> runner, RunnerAndConfigurationSettings settings) {
    this.runner = runner;
    this.settings = settings;
    return this;
  }

  /**
   * Only the settings' configuration reaches the environment here, whereas the host's environment
   * also keeps the settings themselves.
   */
  public ExecutionEnvironment build() { return new ExecutionEnvironment(executor, runner, settings.getConfiguration(), project); }
}
