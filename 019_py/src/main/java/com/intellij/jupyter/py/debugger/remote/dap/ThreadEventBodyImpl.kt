/*
 * Thread event body that carries two extra flags beyond the interface's reason and threadId.
 */
package com.intellij.jupyter.py.debugger.remote.dap

internal data class ThreadEventBodyImpl(
  override val reason: String,
  override val threadId: Int,
  val preserveFocusHint: Boolean,
  val allThreadsStopped: Boolean,
) : ThreadEventBody
