// Stand-in for the host's debugger helpers: source positions and breakpoint types.
package com.intellij.xdebugger;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.breakpoints.XBreakpointType;
import com.intellij.xdebugger.impl.XSourcePositionImpl;

public class XDebuggerUtil {
  private static final XDebuggerUtil INSTANCE = new XDebuggerUtil();

  public static XDebuggerUtil getInstance() { return INSTANCE; }

  public XSourcePosition createPosition(VirtualFile file, int line) { return XSourcePositionImpl.create(file, line); }

  public <T extends XBreakpointType<?, ?>> T findBreakpointType(Class<T> typeClass) { return null; }
}
