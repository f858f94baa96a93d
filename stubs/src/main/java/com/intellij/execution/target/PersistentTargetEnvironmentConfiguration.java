// Stand-in for the host's marker of run target configurations that are stored and reused.
package com.intellij.execution.target;

public interface PersistentTargetEnvironmentConfiguration {
}
