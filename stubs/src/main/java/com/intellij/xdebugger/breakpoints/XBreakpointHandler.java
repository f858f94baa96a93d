// Stand-in for the host's handler that registers a kind of breakpoint with a debug process.
package com.intellij.xdebugger.breakpoints;

public abstract class XBreakpointHandler<B extends XBreakpoint<?>> {
  private final Class<? extends XBreakpointType<B, ?>> breakpointTypeClass;

  protected XBreakpointHandler(Class<? extends XBreakpointType<B, ?>> breakpointTypeClass) {
    this.breakpointTypeClass = breakpointTypeClass;
  }

  public final Class<? extends XBreakpointType<B, ?>> getBreakpointTypeClass() { return breakpointTypeClass; }

  public abstract void registerBreakpoint(B breakpoint);

  public abstract void unregisterBreakpoint(B breakpoint, boolean temporary);
}
