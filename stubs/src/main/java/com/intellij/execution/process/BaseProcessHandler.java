// Stand-in for the host's handler of an OS process as such: gives the process.
package com.intellij.execution.process;

public abstract class BaseProcessHandler<T extends Process> extends ProcessHandler {
  public abstract T getProcess();
}
