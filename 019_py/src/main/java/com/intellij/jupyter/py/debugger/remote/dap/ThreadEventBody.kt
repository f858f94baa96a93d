package com.intellij.jupyter.py.debugger.remote.dap

/**
 * The reason is a free string, so this interface does not check its value.
 */
internal interface ThreadEventBody {
  /** The reason for the event. */
  val reason: String

  /** The identifier of the thread. */
  val threadId: Int
}
