// Stand-in for the host's proxy of a debug session, as the debugger's UI sees it.
package com.intellij.xdebugger.impl.frame;

import com.intellij.xdebugger.XDebugSession;

public interface XDebugSessionProxy {
  XDebugSession getSession();
}
