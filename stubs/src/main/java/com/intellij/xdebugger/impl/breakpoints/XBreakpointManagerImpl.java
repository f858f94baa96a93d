// Stand-in for the host's breakpoint manager implementation: line breakpoints are kept in the project's list.
package com.intellij.xdebugger.impl.breakpoints;

import com.intellij.xdebugger.breakpoints.XBreakpointManager;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.breakpoints.XLineBreakpointType;

public class XBreakpointManagerImpl extends XBreakpointManager {
  private final XLineBreakpointManager lineBreakpointManager = new XLineBreakpointManager();

  public XLineBreakpointManager getLineBreakpointManager() { return lineBreakpointManager; }

  public <T extends XBreakpointProperties> XLineBreakpoint<T> addLineBreakpoint(XLineBreakpointType<T> type, String fileUrl, int line, T properties) {
    XLineBreakpointImpl<T> breakpoint = new XLineBreakpointImpl<>(type, fileUrl, line, properties);
    addBreakpoint(breakpoint);
    return breakpoint;
  }
}
