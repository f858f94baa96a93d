// Stand-in for the host's stored configuration of a run target.
package com.intellij.execution.target;

public abstract class TargetEnvironmentConfiguration {
  public abstract String getTypeId();
  public abstract String getDisplayName();
}
