// Stand-in for the Python plug-in's extension that adds a breakpoint handler to each Python debug process.
package com.jetbrains.python.debugger;

import com.intellij.xdebugger.breakpoints.XBreakpointHandler;

public abstract class PyBreakpointHandlerFactory {
  public abstract XBreakpointHandler<?> createBreakpointHandler(PyDebugProcess process);
}
