/*
 * Concrete body whose list holds VariableImpl; Kotlin's covariant List lets this override
 * List<Variable>.
 */
package com.intellij.jupyter.py.debugger.remote.dap

data class VariablesResponseBodyImpl(
  override val variables: List<VariableImpl>
) : VariablesResponseBody
