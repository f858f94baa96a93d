// Stand-in for the host's plain execution result: the started process.
package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;

public class DefaultExecutionResult implements ExecutionResult {
  private final ProcessHandler processHandler;

  public DefaultExecutionResult(ProcessHandler processHandler) { this.processHandler = processHandler; }

  @Override
  public ProcessHandler getProcessHandler() { return processHandler; }
}
