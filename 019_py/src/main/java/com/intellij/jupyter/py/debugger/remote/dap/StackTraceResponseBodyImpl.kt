/*
 * Concrete stack trace payload that stores StackFrameImpl instances but exposes them as
 * StackFrame.
 */
package com.intellij.jupyter.py.debugger.remote.dap

internal data class StackTraceResponseBodyImpl(override val stackFrames: List<StackFrameImpl>, override val totalFrames: Int?) : StackTraceResponseBody
