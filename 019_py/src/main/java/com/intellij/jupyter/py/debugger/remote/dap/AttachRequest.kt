/*
 * Attach request whose getter fixes the command to "attach" under the JSON key command.
 */
package com.intellij.jupyter.py.debugger.remote.dap

import com.fasterxml.jackson.annotation.JsonProperty

interface AttachRequest : Request {
  @get:JsonProperty("command") override val command: String
    get() = "attach"
  override val arguments: AttachRequestArguments?
}
