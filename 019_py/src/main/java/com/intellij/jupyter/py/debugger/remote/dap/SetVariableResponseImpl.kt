/*
 * Concrete setVariable response carrying the envelope fields and a body typed as the Impl class.
 */
package com.intellij.jupyter.py.debugger.remote.dap

data class SetVariableResponseImpl(
  override val seq: Int,
  override val request_seq: Int,
  override val success: Boolean,
  override val command: String,
  override val message: String?,
  override val body: SetVariableResponseBodyImpl
) : SetVariableResponse
