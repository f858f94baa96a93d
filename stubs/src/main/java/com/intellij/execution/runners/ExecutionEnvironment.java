// Stand-in for the host's execution environment: what runs (profile), how (executor, runner) and in which project.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.target.TargetEnvironment;
import com.intellij.execution.target.TargetEnvironmentAwareRunProfileState;
import com.intellij.execution.target.TargetEnvironmentRequest;
import com.intellij.execution.target.TargetProgressIndicator;
import com.intellij.execution.target.local.LocalTargetEnvironmentRequest;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;

public class ExecutionEnvironment extends UserDataHolderBase {
  private final Executor executor;
  private final ProgramRunner<?> runner;
  private final RunProfile runProfile;
  private final Project project;
  private RunnerSettings runnerSettings;

  public ExecutionEnvironment(Executor executor, ProgramRunner<?> runner, RunProfile runProfile, Project project) {
    this.executor = executor;
    this.runner = runner;
    this.runProfile = runProfile;
    this.project = project;
  }

  public Executor getExecutor() { return executor; }
  public ProgramRunner<?> getRunner() { return runner; }
  public RunProfile getRunProfile() { return runProfile; }
  public Project getProject() { return project; }
  public RunnerSettings getRunnerSettings() { return runnerSettings; }
  public void setRunnerSettings(RunnerSettings runnerSettings) { this.runnerSettings = runnerSettings; }

  /** Builds the target environment the state asks for (the local machine unless it asks for another), letting the state prepare it. */
  public TargetEnvironment prepareTargetEnvironment(RunProfileState state, TargetProgressIndicator indicator) throws ExecutionException {
    TargetEnvironmentRequest request;
    if (state instanceof TargetEnvironmentAwareRunProfileState aware) {
      request = aware.createCustomTargetEnvironmentRequest();
      aware.prepareTargetEnvironmentRequest(request, indicator);
    }
    else {
      request = new LocalTargetEnvironmentRequest();
    }
    TargetEnvironment environment = request.prepareEnvironment(indicator);
    if (state instanceof TargetEnvironmentAwareRunProfileState aware) aware.handleCreatedTargetEnvironment(environment, indicator);
    return environment;
  }
}
