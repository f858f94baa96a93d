/*
 * Concrete stack trace request whose command comes from the interface default.
 */
package com.intellij.jupyter.py.debugger.remote.dap

internal data class StackTraceRequestImpl(override val seq: Int, override val arguments: StackTraceArguments) : StackTraceRequest
