/*
 * Concrete variables request holding a sequence number and arguments; command comes from the
 * interface default.
 */
package com.intellij.jupyter.py.debugger.remote.dap

data class VariablesRequestImpl(
  override val seq: Int,
  override val arguments: VariablesArguments
) : VariablesRequest
