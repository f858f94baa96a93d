/*
 * Concrete setVariable request, with arguments typed as the Impl class rather than the interface.
 */
package com.intellij.jupyter.py.debugger.remote.dap

data class SetVariableRequestImpl(
  override val seq: Int,
  override val arguments: SetVariableArgumentsImpl
) : SetVariableRequest
