// Stand-in for the Python plug-in's handler of exception breakpoints: keeps the breakpoints registered with a debug process.
package com.jetbrains.python.debugger;

import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointHandler;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XBreakpointType;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ExceptionBreakpointHandler<T extends XBreakpointProperties<?>> extends XBreakpointHandler<XBreakpoint<T>> {
  private final PyDebugProcess debugProcess;
  private final Set<XBreakpoint<T>> registered = ConcurrentHashMap.newKeySet();

  @SuppressWarnings({"unchecked", "rawtypes"})
  public ExceptionBreakpointHandler(PyDebugProcess debugProcess, Class<? extends XBreakpointType<?, ?>> breakpointTypeClass) {
    super((Class)breakpointTypeClass);
    this.debugProcess = debugProcess;
  }

  public PyDebugProcess getDebugProcess() { return debugProcess; }

  /**
   * Only records the breakpoint; the plug-in's handler also passes it to the debug process, which
   * this stub never does.
   */
  @Override public void registerBreakpoint(XBreakpoint<T> breakpoint) { registered.add(breakpoint); }

  @Override public void unregisterBreakpoint(XBreakpoint<T> breakpoint, boolean temporary) { registered.remove(breakpoint); }
}
