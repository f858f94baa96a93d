// Stand-in for the host's debugger breakpoint.
package com.intellij.xdebugger.breakpoints;

import com.intellij.xdebugger.XSourcePosition;

public interface XBreakpoint<P extends XBreakpointProperties> {
  boolean isEnabled();

  void setEnabled(boolean enabled);

  XBreakpointType<?, P> getType();

  P getProperties();

  XSourcePosition getSourcePosition();
}
