// Stand-in for the host's run state that prepares the target environment its process runs in.
package com.intellij.execution.target;

import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.target.local.LocalTargetEnvironmentRequest;

public interface TargetEnvironmentAwareRunProfileState extends RunProfileState {
  default TargetEnvironmentRequest createCustomTargetEnvironmentRequest() { return new LocalTargetEnvironmentRequest(); }
  void prepareTargetEnvironmentRequest(TargetEnvironmentRequest request, TargetProgressIndicator targetProgressIndicator);
  void handleCreatedTargetEnvironment(TargetEnvironment targetEnvironment, TargetProgressIndicator targetProgressIndicator);
}
