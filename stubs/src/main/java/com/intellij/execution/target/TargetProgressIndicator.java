// Stand-in for the host's progress of preparing a target environment.
package com.intellij.execution.target;

public interface TargetProgressIndicator {
  void addText(String text, com.intellij.openapi.util.Key<?> key);
  boolean isCanceled();
  void stop();
  boolean isStopped();
}
