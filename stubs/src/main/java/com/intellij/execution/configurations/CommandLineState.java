// Stand-in for the host's run state that starts a process and hands back its handler.
package com.intellij.execution.configurations;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;

public abstract class CommandLineState implements RunProfileState {
  private final ExecutionEnvironment environment;

  protected CommandLineState(ExecutionEnvironment environment) { this.environment = environment; }

  public ExecutionEnvironment getEnvironment() { return environment; }

  protected abstract ProcessHandler startProcess() throws ExecutionException;

  @Override
  public ExecutionResult execute(Executor executor, ProgramRunner<?> runner) throws ExecutionException {
    // No console is made or attached to the process here, unlike the host's execute.
    ProcessHandler handler = startProcess();
    handler.startNotify();
    return new DefaultExecutionResult(handler);
  }
}
