/*
 * Builds a DAP initialize request whose command is always "initialize".
 */
package com.intellij.jupyter.py.debugger.remote.dap

class InitializeRequest(override val seq: Int, clientID: String, clientName: String, adapterID: String): Request {

  override val command: String = "initialize"

  /**
   * Built once at construction from the three constructor identifier strings.
   */
  override val arguments: InitializeRequestArguments = InitializeRequestArguments(clientID, clientName, adapterID)
}
