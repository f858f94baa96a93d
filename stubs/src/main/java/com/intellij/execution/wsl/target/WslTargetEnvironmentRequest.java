// Stand-in for the host's request for a WSL run target; the stand-in host can't start processes in WSL.
package com.intellij.execution.wsl.target;

import com.intellij.execution.target.TargetEnvironment;
import com.intellij.execution.target.TargetEnvironmentConfiguration;
import com.intellij.execution.target.TargetEnvironmentRequest;
import com.intellij.execution.target.TargetProgressIndicator;

public class WslTargetEnvironmentRequest implements TargetEnvironmentRequest {
  private final WslTargetEnvironmentConfiguration configuration;

  public WslTargetEnvironmentRequest(WslTargetEnvironmentConfiguration configuration) { this.configuration = configuration; }

  @Override
  public TargetEnvironmentConfiguration getConfiguration() { return configuration; }

  @Override
  public TargetEnvironment prepareEnvironment(TargetProgressIndicator progressIndicator) {
    throw new UnsupportedOperationException("stand-in host: no WSL");
  }
}
