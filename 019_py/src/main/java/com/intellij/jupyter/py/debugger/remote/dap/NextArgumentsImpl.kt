package com.intellij.jupyter.py.debugger.remote.dap

/**
 * Arguments of the "next" (step over) request; only threadId is required.
 */
data class NextArgumentsImpl(
  val threadId: Int,
  val singleThread: Boolean? = null,
  val granularity: SteppingGranularity? = null,
)
