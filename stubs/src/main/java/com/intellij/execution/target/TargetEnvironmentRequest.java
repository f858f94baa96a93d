// Stand-in for the host's request for a target environment (where a run's process starts).
package com.intellij.execution.target;

import com.intellij.execution.ExecutionException;

public interface TargetEnvironmentRequest {
  TargetEnvironment prepareEnvironment(TargetProgressIndicator progressIndicator) throws ExecutionException;
  /** The stored target this request is for; null for the local machine. */
  default TargetEnvironmentConfiguration getConfiguration() { return null; }
}
