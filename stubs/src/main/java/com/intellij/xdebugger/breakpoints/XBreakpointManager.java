// Stand-in for the host's breakpoint manager: the breakpoints set in a project.
package com.intellij.xdebugger.breakpoints;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class XBreakpointManager {
  private final List<XBreakpoint<?>> breakpoints = new ArrayList<>();

  public XBreakpoint<?>[] getAllBreakpoints() { synchronized (breakpoints) { return breakpoints.toArray(new XBreakpoint<?>[0]); } }

  public void removeBreakpoint(XBreakpoint<?> breakpoint) { synchronized (breakpoints) { breakpoints.remove(breakpoint); } }

  protected void addBreakpoint(XBreakpoint<?> breakpoint) { synchronized (breakpoints) { breakpoints.add(breakpoint); } }

  @SuppressWarnings("unchecked")
  public <B extends XBreakpoint<?>> Collection<? extends B> getBreakpoints(Class<? extends XBreakpointType<B, ?>> typeClass) {
    List<B> found = new ArrayList<>();
    for (XBreakpoint<?> breakpoint : getAllBreakpoints()) {
      if (typeClass.isInstance(breakpoint.getType())) found.add((B)breakpoint);
    }
    return found;
  }
}
