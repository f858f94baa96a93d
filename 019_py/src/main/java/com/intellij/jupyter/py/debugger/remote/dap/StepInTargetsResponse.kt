/*
 * Narrows a generic Response so that its body holds step-in targets.
 */
package com.intellij.jupyter.py.debugger.remote.dap

internal interface StepInTargetsResponse : Response {
  /** Response body. */
  override val body: StepInTargetsResponseBody
}
