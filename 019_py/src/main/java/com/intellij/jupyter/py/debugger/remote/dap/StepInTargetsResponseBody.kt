package com.intellij.jupyter.py.debugger.remote.dap

/**
 * An empty list means the frame has no targets to step into.
 */
internal interface StepInTargetsResponseBody {
  /** The possible stepIn targets of the specified source location. */
  val targets: List<StepInTarget>
}
