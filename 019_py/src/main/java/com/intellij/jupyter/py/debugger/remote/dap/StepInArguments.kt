package com.intellij.jupyter.py.debugger.remote.dap

internal interface StepInArguments {
  /** Specifies the thread for which to resume execution for one step-into (of the given granularity). */
  val threadId: Int

  /**
   * Null leaves the choice of resuming other threads to the adapter.
   */
  val singleThread: Boolean?

  val targetId: Int?

  val granularity: SteppingGranularity?
}
