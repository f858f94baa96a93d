/*
 * Holds a variables request's arguments; only variablesReference is required, while filter, start,
 * count and format default to null.
 */
package com.intellij.jupyter.py.debugger.remote.dap

data class VariablesArgumentsImpl(
  override val variablesReference: Int,
  override val filter: VariablesFilter? = null,
  override val start: Int? = null,
  override val count: Int? = null,
  override val format: ValueFormat? = null
) : VariablesArguments
