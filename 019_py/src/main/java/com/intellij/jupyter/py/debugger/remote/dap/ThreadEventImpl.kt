/*
 * Concrete thread event whose event defaults to thread but can be passed explicitly.
 */
package com.intellij.jupyter.py.debugger.remote.dap

internal data class ThreadEventImpl(
  override val seq: Int,
  override val body: ThreadEventBodyImpl,
  override val event: String = "thread",
) : ThreadEvent
