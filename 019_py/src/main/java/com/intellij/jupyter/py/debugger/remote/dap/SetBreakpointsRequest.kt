/*
 * Request contract whose command is always the fixed string setBreakpoints.
 */
package com.intellij.jupyter.py.debugger.remote.dap

import com.fasterxml.jackson.annotation.JsonProperty

interface SetBreakpointsRequest : Request {
  /**
   * Jackson takes the property name from this getter annotation, so the value goes out under the
   * command key.
   */
  @get:JsonProperty("command")
  override val command: String get() = "setBreakpoints"
  override val arguments: SetBreakpointsArguments
}
