/*
 * Concrete stack trace response whose request_seq links it to the seq of the request it answers;
 * unlike in requests, command is a constructor value, not a fixed default.
 */
package com.intellij.jupyter.py.debugger.remote.dap

internal data class StackTraceResponseImpl(
  override val seq: Int,
  override val request_seq: Int,
  override val success: Boolean,
  override val command: String,
  override val message: String?,
  override val body: StackTraceResponseBodyImpl,
) : StackTraceResponse
