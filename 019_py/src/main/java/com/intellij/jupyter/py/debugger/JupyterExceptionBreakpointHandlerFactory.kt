/*
 * Python breakpoint handler factory that creates a new Jupyter exception breakpoint handler for
 * each debug process passed to it.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.jetbrains.python.debugger.PyBreakpointHandlerFactory
import com.jetbrains.python.debugger.PyDebugProcess

class JupyterExceptionBreakpointHandlerFactory : PyBreakpointHandlerFactory() {
  override fun createBreakpointHandler(process: PyDebugProcess): XBreakpointHandler<*> {
    return JupyterExceptionBreakpointHandler(process)
  }
}
