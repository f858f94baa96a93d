// Stand-in for the host's debug process: the debugger side of a debug session.
package com.intellij.xdebugger;

import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;

public abstract class XDebugProcess {
  private final XDebugSession session;

  protected XDebugProcess(XDebugSession session) { this.session = session; }

  public XDebugSession getSession() { return session; }

  public abstract XDebuggerEditorsProvider getEditorsProvider();

  public com.intellij.xdebugger.breakpoints.XBreakpointHandler<?>[] getBreakpointHandlers() {
    return new com.intellij.xdebugger.breakpoints.XBreakpointHandler<?>[0];
  }

  /**
   * Returns null here; the host's process creates a text console for the session's project.
   */
  public com.intellij.execution.ui.ExecutionConsole createConsole() { return null; }

  public void sessionInitialized() { }

  public void startStepOver(com.intellij.xdebugger.frame.XSuspendContext context) { }

  public void startStepInto(com.intellij.xdebugger.frame.XSuspendContext context) { }

  public void resume(com.intellij.xdebugger.frame.XSuspendContext context) { }

  public void stop() { }
}
