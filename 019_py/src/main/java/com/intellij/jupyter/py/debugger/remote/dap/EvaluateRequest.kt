package com.intellij.jupyter.py.debugger.remote.dap

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The EvaluateRequest interface represents a request message in the Debug Adapter Protocol (DAP)
 * that asks the debug adapter to evaluate an expression in the context of the current stack frame.
 * This interface defines an EvaluateRequest message with the following properties:
 * - command: A constant value of "evaluate" that identifies this as an evaluate request.
 * - arguments: The arguments
 */
interface EvaluateRequest : Request {
  /**
   * The getter is annotated so Jackson writes "command" even though the value is a computed
   * constant rather than a stored field.
   */
  @get:JsonProperty("command")
  override val command: String
    get() = "evaluate"
  /**
   * Implementations narrow this to a concrete type so Jackson can serialize the arguments.
   */
  override val arguments: EvaluateArguments
}
