// Stand-in for the host's error of an invalid run configuration.
package com.intellij.execution.configurations;

public class RuntimeConfigurationError extends RuntimeConfigurationException {
  public RuntimeConfigurationError(String message) { super(message); }
}
