// Stand-in for the host's breakpoint manager: the breakpoints set in a project.
package com.intellij.xdebugger.breakpoints;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class XBreakpointManager {
  private final List<XBreakpoint<?>> breakpoints = new ArrayList<>();

  public XBreakpoint<?>[] getAllBreakpoints() { return breakpoints.toArray(new XBreakpoint<?>[0]); }

  public void removeBreakpoint(XBreakpoint<?> breakpoint) { breakpoints.remove(breakpoint); }

  public <B extends XBreakpoint<?>> Collection<? extends B> getBreakpoints(Class<? extends XBreakpointType<B, ?>> typeClass) {
    return List.of();
  }
}
