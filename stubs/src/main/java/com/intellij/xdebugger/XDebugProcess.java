// Stand-in for the host's debug process: the debugger side of a debug session.
package com.intellij.xdebugger;

import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;

public abstract class XDebugProcess {
  private final XDebugSession session;

  protected XDebugProcess(XDebugSession session) { this.session = session; }

  public XDebugSession getSession() { return session; }

  public abstract XDebuggerEditorsProvider getEditorsProvider();
}
