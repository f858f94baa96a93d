// Stand-in for the host's listener of debug sessions starting, stopping and becoming current.
package com.intellij.xdebugger;

public interface XDebuggerManagerListener {
  default void processStarted(XDebugProcess debugProcess) { }

  default void processStopped(XDebugProcess debugProcess) { }

  default void currentSessionChanged(XDebugSession previousSession, XDebugSession currentSession) { }
}
