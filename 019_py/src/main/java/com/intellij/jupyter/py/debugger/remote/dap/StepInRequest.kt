/*
 * Fixes the command name to "stepIn" for every step-in request, which Jackson writes under the key
 * "command".
 */
package com.intellij.jupyter.py.debugger.remote.dap

import com.fasterxml.jackson.annotation.JsonProperty

internal interface StepInRequest : Request {
  @get:JsonProperty("command")
  override val command: String
    get() = "stepIn"

  override val arguments: StepInArguments
}
