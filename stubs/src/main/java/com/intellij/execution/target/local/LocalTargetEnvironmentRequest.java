// Stand-in for the host's request for the local machine as the run target.
package com.intellij.execution.target.local;

import com.intellij.execution.target.TargetEnvironment;
import com.intellij.execution.target.TargetEnvironmentRequest;
import com.intellij.execution.target.TargetProgressIndicator;

public class LocalTargetEnvironmentRequest implements TargetEnvironmentRequest {
  private final java.util.Set<TargetEnvironment.TargetPortBinding> targetPortBindings = new java.util.LinkedHashSet<>();

  @Override
  public java.util.Set<TargetEnvironment.TargetPortBinding> getTargetPortBindings() { return targetPortBindings; }

  @Override
  public TargetEnvironmentRequest duplicate() {
    LocalTargetEnvironmentRequest copy = new LocalTargetEnvironmentRequest();
    copy.targetPortBindings.addAll(targetPortBindings);
    return copy;
  }

  @Override
  public TargetEnvironment prepareEnvironment(TargetProgressIndicator progressIndicator) { return new LocalTargetEnvironment(this); }
}
