package com.intellij.jupyter.py.debugger.remote.dap

/**
 * The id is what ThreadEventBody.threadId refers to.
 */
interface Thread {
  /** Unique identifier for the thread. */
  val id: Int

  /** The name of the thread. */
  val name: String
}
