// Stand-in for the host's descriptor of a run shown in the Run tool window: its process and name.
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessHandler;

public class RunContentDescriptor {
  private final ProcessHandler processHandler;
  private final String displayName;

  public RunContentDescriptor(ProcessHandler processHandler, String displayName) {
    this.processHandler = processHandler;
    this.displayName = displayName;
  }

  public ProcessHandler getProcessHandler() { return processHandler; }
  public String getDisplayName() { return displayName; }
}
