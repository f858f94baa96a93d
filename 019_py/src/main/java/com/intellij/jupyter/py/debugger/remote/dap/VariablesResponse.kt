/*
 * Narrows a generic response so that its body is typed as a variables response body.
 */
package com.intellij.jupyter.py.debugger.remote.dap

interface VariablesResponse : Response {
  override val body: VariablesResponseBody
}
