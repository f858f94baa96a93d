// Stand-in for the host's executor: how a run configuration is run (run, debug), by id.
package com.intellij.execution;

public abstract class Executor {
  public abstract String getId();
}
