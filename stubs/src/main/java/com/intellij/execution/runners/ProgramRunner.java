// Stand-in for the host's program runner: runs the profiles it can run.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunnerSettings;

public interface ProgramRunner<Settings extends RunnerSettings> {
  String getRunnerId();
  boolean canRun(String executorId, RunProfile profile);
  void execute(ExecutionEnvironment environment) throws ExecutionException;
}
