/*
 * Fixes the command name of every stack trace request, so an implementation supplies only seq and
 * arguments.
 */
package com.intellij.jupyter.py.debugger.remote.dap

import com.fasterxml.jackson.annotation.JsonProperty

internal interface StackTraceRequest : Request {
  /**
   * The annotation makes Jackson write this getter's constant value under the key "command".
   */
  @get:JsonProperty("command")
  override val command: String
    get() = "stackTrace"

  override val arguments: StackTraceArguments
}
