// Stand-in for the host's plain "Run" executor.
package com.intellij.execution.executors;

import com.intellij.execution.Executor;

/**
 * Fixed instance here; the host looks it up in its executor registry.
 */
public class DefaultRunExecutor extends Executor {
  public static final String EXECUTOR_ID = "Run";
  private static final DefaultRunExecutor INSTANCE = new DefaultRunExecutor();

  public static Executor getRunExecutorInstance() { return INSTANCE; }

  @Override
  public String getId() { return EXECUTOR_ID; }
}
