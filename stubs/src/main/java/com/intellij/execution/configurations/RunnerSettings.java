// Stand-in for the host's per-runner settings of a run configuration.
package com.intellij.execution.configurations;

public interface RunnerSettings {
}
