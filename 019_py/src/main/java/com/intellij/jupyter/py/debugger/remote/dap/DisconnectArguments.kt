package com.intellij.jupyter.py.debugger.remote.dap

/** Arguments for 'disconnect' request. */
interface DisconnectArguments {
  /** A value of true indicates that this 'disconnect' request is part of a restart sequence. */
  val restart: Boolean?

  /** Indicates whether the debuggee should be terminated when the debugger is disconnected.
       If unspecified, the debug adapter is free to do whatever it thinks is best.
       A client can only rely on this attribute being properly honored if a debug adapter returns true for the 'supportTerminateDebuggee' capability. */
  val terminateDebuggee: Boolean?

  /** Indicates whether the debuggee should stay suspended when the debugger is disconnected.
       If unspecified, the debuggee should resume execution.
       The attribute is only honored by a debug adapter if the capability 'supportSuspendDebuggee' is true. */
  val suspendDebuggee: Boolean?
}
