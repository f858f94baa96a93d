/*
 * Concrete variables response taking every field through its constructor, with request_seq naming
 * the answered request and body narrowed to VariablesResponseBodyImpl.
 */
package com.intellij.jupyter.py.debugger.remote.dap

data class VariablesResponseImpl(
  override val seq: Int,
  override val request_seq: Int,
  override val success: Boolean,
  override val command: String,
  override val message: String?,
  override val body: VariablesResponseBodyImpl
) : VariablesResponse
