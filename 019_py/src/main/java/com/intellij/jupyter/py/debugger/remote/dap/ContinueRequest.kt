/*
 * Continue request with command fixed to "continue"; unlike attach, its arguments are non-null.
 */
package com.intellij.jupyter.py.debugger.remote.dap

import com.fasterxml.jackson.annotation.JsonProperty

interface ContinueRequest : Request {
  @get:JsonProperty("command") override val command: String
    get() = "continue"
  override val arguments: ContinueArguments
}
