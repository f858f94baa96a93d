// Stand-in for the host's problem found when checking a run configuration.
package com.intellij.execution.configurations;

public class RuntimeConfigurationException extends Exception {
  public RuntimeConfigurationException(String message) { super(message); }
}
