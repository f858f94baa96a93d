package com.intellij.jupyter.py.debugger

import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointType

/**
 * The breakpoint that stops a debugged notebook cell on an exception.
 */
class JupyterExceptionBreakpointType :
  XBreakpointType<XBreakpoint<JupyterExceptionBreakpointProperties>, JupyterExceptionBreakpointProperties>(ID, JupyterPyBundle.message("debugger.jupyter.exception.breakpoint.title")) {
  companion object {
    /**
     * Saved breakpoints refer to their type by this id, so it has to stay the same.
     */
    const val ID: String = "jupyter-exception"
  }
}
