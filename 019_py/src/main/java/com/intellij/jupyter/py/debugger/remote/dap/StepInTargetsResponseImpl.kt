/*
 * Concrete stepInTargets reply: request_seq ties it to the request's seq, message may be null, and
 * body holds the targets.
 */
package com.intellij.jupyter.py.debugger.remote.dap

internal data class StepInTargetsResponseImpl(
  override val seq: Int,
  override val request_seq: Int,
  override val success: Boolean,
  override val command: String,
  override val message: String?,
  override val body: StepInTargetsResponseBodyImpl,
) : StepInTargetsResponse
