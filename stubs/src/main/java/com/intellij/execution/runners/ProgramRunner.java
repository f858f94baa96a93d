// Stand-in for the host's program runner: runs the profiles it can run.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunnerSettings;

public interface ProgramRunner<Settings extends RunnerSettings> {
  String getRunnerId();
  boolean canRun(String executorId, RunProfile profile);
  void execute(ExecutionEnvironment environment) throws ExecutionException;

  /** The first runner registered in plugin.xml that can run the profile with the executor, or null. */
  static ProgramRunner<?> getRunner(String executorId, RunProfile settings) {
    for (Object runner : com.intellij.openapi.extensions.ExtensionPointName.create("com.intellij.programRunner").getExtensionList()) {
      if (runner instanceof ProgramRunner<?> r && r.canRun(executorId, settings)) return r;
    }
    return null;
  }
}
