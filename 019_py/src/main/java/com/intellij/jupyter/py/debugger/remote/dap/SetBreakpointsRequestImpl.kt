/*
 * Concrete setBreakpoints request whose command comes from the interface's default getter.
 */
package com.intellij.jupyter.py.debugger.remote.dap

data class SetBreakpointsRequestImpl(
  override val seq: Int,
  override val arguments: SetBreakpointsArguments
) : SetBreakpointsRequest
