/*
 * Holds the stepIn arguments: only threadId is required, and the other fields default to null.
 */
package com.intellij.jupyter.py.debugger.remote.dap

internal data class StepInArgumentsImpl(
  override val threadId: Int,
  override val singleThread: Boolean? = null,
  override val targetId: Int? = null,
  override val granularity: SteppingGranularity? = null,
) : StepInArguments
