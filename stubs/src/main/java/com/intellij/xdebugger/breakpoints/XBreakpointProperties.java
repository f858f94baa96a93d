// Stand-in for the host's properties of a breakpoint (state kept by its type).
package com.intellij.xdebugger.breakpoints;

public abstract class XBreakpointProperties<T> {
  /**
   * Always null here, where IntelliJ leaves state to each subclass.
   */
  public T getState() { return null; }

  public void loadState(T state) { }
}
