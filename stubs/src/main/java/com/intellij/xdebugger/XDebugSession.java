// Stand-in for the host's debug session.
package com.intellij.xdebugger;

import com.intellij.openapi.project.Project;

public interface XDebugSession {
  Project getProject();

  XDebugProcess getDebugProcess();

  XSourcePosition getCurrentPosition();

  boolean isStopped();

  void stop();
}
