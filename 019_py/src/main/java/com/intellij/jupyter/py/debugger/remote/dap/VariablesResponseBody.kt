/*
 * Describes a variables response body as holding only its list of variables.
 */
package com.intellij.jupyter.py.debugger.remote.dap

interface VariablesResponseBody {
  val variables: List<Variable>
}
