package com.intellij.jupyter.py.debugger.remote.dap

/**
 * Arguments for the 'initialize' request: who the client is and which debug adapter it talks to.
 */
data class InitializeRequestArguments(
  /** The ID of the client using this adapter. */
  val clientID: String,
  /** The human-readable name of the client using this adapter. */
  val clientName: String,
  /** The ID of the debug adapter. */
  val adapterID: String,
)
