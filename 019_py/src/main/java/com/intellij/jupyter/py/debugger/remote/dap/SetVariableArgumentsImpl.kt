/*
 * Concrete setVariable arguments.
 */
package com.intellij.jupyter.py.debugger.remote.dap

import com.fasterxml.jackson.annotation.JsonIgnore

data class SetVariableArgumentsImpl(
  override val variablesReference: Int,
  override val name: String,
  override val value: String,
  @field:JsonIgnore
  override val format: ValueFormat? = null
) : SetVariableArguments
