package com.intellij.jupyter.py.debugger

import com.intellij.xdebugger.breakpoints.XBreakpointProperties

/**
 * Properties of the Jupyter exception breakpoint: whether it stops on exceptions that the cell's
 * code does not catch.
 */
class JupyterExceptionBreakpointProperties : XBreakpointProperties<JupyterExceptionBreakpointProperties>() {
  var notifyOnTerminate: Boolean = true

  /**
   * The properties object is its own persisted state; loadState copies the saved flag back into
   * it.
   */
  override fun getState(): JupyterExceptionBreakpointProperties = this

  override fun loadState(state: JupyterExceptionBreakpointProperties) {
    notifyOnTerminate = state.notifyOnTerminate
  }
}
