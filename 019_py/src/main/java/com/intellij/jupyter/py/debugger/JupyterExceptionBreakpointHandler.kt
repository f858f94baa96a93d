/*
 * Exception breakpoint handler for a Python debug process, bound to the Jupyter exception
 * breakpoint type and its nullable properties.
 */
package com.intellij.jupyter.py.debugger

import com.jetbrains.python.debugger.ExceptionBreakpointHandler
import com.jetbrains.python.debugger.PyDebugProcess

class JupyterExceptionBreakpointHandler(debugProcess: PyDebugProcess) :
  ExceptionBreakpointHandler<JupyterExceptionBreakpointProperties?>(debugProcess, JupyterExceptionBreakpointType::class.java)
