/*
 * Concrete response body that holds its targets as StepInTargetImpl instances.
 */
package com.intellij.jupyter.py.debugger.remote.dap

internal data class StepInTargetsResponseBodyImpl(
  override val targets: List<StepInTargetImpl>,
) : StepInTargetsResponseBody
