// Stand-in for the host's module a run configuration is bound to.
package com.intellij.execution.configurations;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

public class RunConfigurationModule {
  private final Project project;
  private Module module;

  public RunConfigurationModule(Project project) { this.project = project; }

  public Project getProject() { return project; }
  public Module getModule() { return module; }
  public void setModule(Module module) { this.module = module; }
}
