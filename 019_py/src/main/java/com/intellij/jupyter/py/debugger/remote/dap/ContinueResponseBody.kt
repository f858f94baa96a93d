/*
 * Continue reply body, whose allThreadsContinued flag may be null.
 */
package com.intellij.jupyter.py.debugger.remote.dap

interface ContinueResponseBody {
  val allThreadsContinued: Boolean?
}
