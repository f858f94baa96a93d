/*
 * Types a request's arguments as VariablesArguments and gives its command a fixed default.
 */
package com.intellij.jupyter.py.debugger.remote.dap

import com.fasterxml.jackson.annotation.JsonProperty

interface VariablesRequest : Request {
  /**
   * Annotating the getter lets Jackson serialize the constant "variables" under the key command.
   */
  @get:JsonProperty("command")
  override val command: String
    get() = "variables"

  override val arguments: VariablesArguments
}
