/*
 * Pins the command to stepInTargets, which the getter annotation exposes to Jackson;
 * implementations supply only seq and arguments.
 */
package com.intellij.jupyter.py.debugger.remote.dap

import com.fasterxml.jackson.annotation.JsonProperty

internal interface StepInTargetsRequest : Request {
  @get:JsonProperty("command")
  override val command: String
    get() = "stepInTargets"

  /** Object containing arguments for the command. */
  override val arguments: StepInTargetsArguments
}
