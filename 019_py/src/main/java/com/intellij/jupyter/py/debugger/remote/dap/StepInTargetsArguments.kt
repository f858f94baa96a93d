package com.intellij.jupyter.py.debugger.remote.dap

/**
 * Sent as the arguments of a stepInTargets request; one frame per request.
 */
internal interface StepInTargetsArguments {
  /** The stack frame for which to retrieve the possible step-in targets. */
  val frameId: Int
}
