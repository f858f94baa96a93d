// Stand-in for the host's request for the local machine as the run target.
package com.intellij.execution.target.local;

import com.intellij.execution.target.TargetEnvironment;
import com.intellij.execution.target.TargetEnvironmentRequest;
import com.intellij.execution.target.TargetProgressIndicator;

public class LocalTargetEnvironmentRequest implements TargetEnvironmentRequest {
  @Override
  public TargetEnvironment prepareEnvironment(TargetProgressIndicator progressIndicator) { return new LocalTargetEnvironment(this); }
}
