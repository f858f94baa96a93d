/*
 * Concrete setVariable result body; only value is required, and every other field defaults to
 * null.
 */
package com.intellij.jupyter.py.debugger.remote.dap

data class SetVariableResponseBodyImpl(
  override val value: String,
  override val type: String? = null,
  override val variablesReference: Int? = null,
  override val namedVariables: Int? = null,
  override val indexedVariables: Int? = null
) : SetVariableResponseBody
