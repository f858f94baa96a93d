// Stand-in for the Python plug-in's SDK data of an interpreter on a run target (WSL, SSH, ...): the target's configuration.
package com.jetbrains.python.target;

import com.intellij.execution.target.TargetEnvironmentConfiguration;
import com.intellij.openapi.projectRoots.SdkAdditionalData;

public class PyTargetAwareAdditionalData implements SdkAdditionalData {
  private TargetEnvironmentConfiguration targetEnvironmentConfiguration;

  public TargetEnvironmentConfiguration getTargetEnvironmentConfiguration() { return targetEnvironmentConfiguration; }
  public void setTargetEnvironmentConfiguration(TargetEnvironmentConfiguration configuration) { targetEnvironmentConfiguration = configuration; }
}
