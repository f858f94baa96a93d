/*
 * Result of setVariable: the new value text plus optional type, reference and child counts.
 */
package com.intellij.jupyter.py.debugger.remote.dap

interface SetVariableResponseBody {
  val value: String
  val type: String?
  val variablesReference: Int?
  val namedVariables: Int?
  val indexedVariables: Int?
}
