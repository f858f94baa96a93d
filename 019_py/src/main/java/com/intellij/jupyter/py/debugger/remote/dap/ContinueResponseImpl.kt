/*
 * Concrete ContinueResponse carrying the reply's sequence numbers, success flag, command name,
 * optional message and a body typed as ContinueResponseBodyImpl.
 */
package com.intellij.jupyter.py.debugger.remote.dap

internal data class ContinueResponseImpl(
  override val seq: Int,
  override val request_seq: Int,
  override val success: Boolean,
  override val command: String,
  override val message: String?,
  override val body: ContinueResponseBodyImpl
) : ContinueResponse
