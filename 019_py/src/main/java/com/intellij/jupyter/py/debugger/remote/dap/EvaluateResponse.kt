package com.intellij.jupyter.py.debugger.remote.dap

/**
 * The EvaluateResponse interface represents a response message in the Debug Adapter Protocol (DAP)
 * that contains information about the result of an evaluate request.
 */
interface EvaluateResponse : Response {
  /**
   * Implementations must supply a concrete body type for Jackson to build.
   */
  override val body: EvaluateResponseBody
}
