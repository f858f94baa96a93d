// Stand-in for the host's listener that prints "Process finished with exit code N" to a process's console.
package com.intellij.execution.process;

import com.intellij.openapi.project.Project;

public final class ProcessTerminatedListener {
  private ProcessTerminatedListener() {}

  public static void attach(ProcessHandler processHandler, Project project) {
    processHandler.addProcessListener(new ProcessListener() {
      @Override
      public void processTerminated(ProcessEvent event) {
        processHandler.notifyTextAvailable("\nProcess finished with exit code " + event.getExitCode() + "\n", ProcessOutputTypes.SYSTEM);
      }
    });
  }
}
