/*
 * configurationDone request; its getter fixes the command name, so implementations supply only seq
 * and arguments.
 */
package com.intellij.jupyter.py.debugger.remote.dap

import com.fasterxml.jackson.annotation.JsonProperty

interface ConfigurationDoneRequest : Request {
  @get:JsonProperty("command") override val command: String
    get() = "configurationDone"
  override val arguments: ConfigurationDoneArguments?
}
