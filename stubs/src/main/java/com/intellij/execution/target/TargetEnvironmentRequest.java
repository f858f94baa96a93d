// Stand-in for the host's request for a target environment (where a run's process starts).
package com.intellij.execution.target;

import com.intellij.execution.ExecutionException;

public interface TargetEnvironmentRequest {
  TargetEnvironment prepareEnvironment(TargetProgressIndicator progressIndicator) throws ExecutionException;
  /** The stored target this request is for; null for the local machine. */
  default TargetEnvironmentConfiguration getConfiguration() { return null; }

  /** Target ports the environment is to make reachable from this machine. */
  default java.util.Set<TargetEnvironment.TargetPortBinding> getTargetPortBindings() {
    // Throws unless overridden; IntelliJ makes every request supply it.
    throw new UnsupportedOperationException("stand-in host: this target binds no ports");
  }
  default java.util.Set<Object> getLocalPortBindings() { return new java.util.HashSet<>(); }
  default java.util.Set<Object> getUploadVolumes() { return new java.util.HashSet<>(); }
  default java.util.Set<Object> getDownloadVolumes() { return new java.util.HashSet<>(); }
  default TargetPlatform getTargetPlatform() { return TargetPlatform.CURRENT; }
  default TargetEnvironmentRequest duplicate() {
    throw new UnsupportedOperationException("stand-in host: this target request can't be copied");
  }
}
