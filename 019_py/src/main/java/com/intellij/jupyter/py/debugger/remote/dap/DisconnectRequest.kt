package com.intellij.jupyter.py.debugger.remote.dap

import com.fasterxml.jackson.annotation.JsonProperty

/** Disconnect request; value of command field is 'disconnect'.
    The 'disconnect' request is sent from the client to the debug adapter in order to stop debugging. It asks the debug adapter to disconnect from the debuggee and to terminate the debug adapter.
    If the debuggee has been started with the 'launch' request, the 'disconnect' request terminates the debuggee.
    If the 'attach' request was used to connect to the debuggee, 'disconnect' does not terminate the debuggee.
    This behavior can be controlled with the 'terminateDebuggee' argument (if supported by the debug adapter). */

interface DisconnectRequest : Request {
  /**
   * Fixed to "disconnect" for every implementation; the getter is annotated so the JSON still
   * carries the command even though no constructor takes it.
   */
  override val command: String
    /**
     * Without this the computed getter might not be written out, and the adapter could not tell
     * which request it received.
     */
    @JsonProperty("command")
    get() = "disconnect"

  /** Object containing arguments for the command. */
  override val arguments: DisconnectArguments?
}
