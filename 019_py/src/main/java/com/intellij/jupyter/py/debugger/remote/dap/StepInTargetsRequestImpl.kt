/*
 * Concrete request; the command comes from the interface getter, not the constructor.
 */
package com.intellij.jupyter.py.debugger.remote.dap

internal data class StepInTargetsRequestImpl(
  override val seq: Int,
  override val arguments: StepInTargetsArgumentsImpl,
) : StepInTargetsRequest
