/*
 * Concrete DisconnectRequest that takes its command value from the interface getter, with
 * arguments defaulting to null.
 */
package com.intellij.jupyter.py.debugger.remote.dap

internal data class DisconnectRequestImpl(
  override val seq: Int,
  override val arguments: DisconnectArgumentsImpl? = null
) : DisconnectRequest
