/*
 * Carries the id of the frame whose step-in targets are requested.
 */
package com.intellij.jupyter.py.debugger.remote.dap

internal data class StepInTargetsArgumentsImpl(
  override val frameId: Int,
) : StepInTargetsArguments
