/*
 * Narrows a response's body type to the stack trace payload.
 */
package com.intellij.jupyter.py.debugger.remote.dap

internal interface StackTraceResponse : Response {
  override val body: StackTraceResponseBody
}
