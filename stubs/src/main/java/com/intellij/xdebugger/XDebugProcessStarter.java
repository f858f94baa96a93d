// Stand-in for the host's factory of the debug process of a new session.
package com.intellij.xdebugger;

public abstract class XDebugProcessStarter {
  public abstract XDebugProcess start(XDebugSession session) throws com.intellij.execution.ExecutionException;
}
