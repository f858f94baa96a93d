/*
 * Response contract that narrows the inherited body to a setVariable result body.
 */
package com.intellij.jupyter.py.debugger.remote.dap

interface SetVariableResponse : Response {
  override val body: SetVariableResponseBody
}
