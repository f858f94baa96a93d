package com.intellij.jupyter.py.debugger.remote.dap

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The "next" request: runs the thread one step over, after which the adapter sends a stopped
 * event.
 */
data class NextRequestImpl(override val seq: Int, override val arguments: NextArgumentsImpl) : Request {
  /**
   * Jackson serializes the getter, so every request carries "command": "next".
   */
  @get:JsonProperty("command")
  override val command: String
    get() = "next"
}
