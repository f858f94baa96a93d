/*
 * Stack trace payload: the returned frames and an optional count of all available frames.
 */
package com.intellij.jupyter.py.debugger.remote.dap

internal interface StackTraceResponseBody {
  val stackFrames: List<StackFrame>
  val totalFrames: Int?
}
