/*
 * Concrete attach request carrying seq and nullable arguments; the interface supplies command.
 */
package com.intellij.jupyter.py.debugger.remote.dap

data class AttachRequestImpl(
  override val seq: Int,
  override val arguments: AttachRequestArguments?
) : AttachRequest
