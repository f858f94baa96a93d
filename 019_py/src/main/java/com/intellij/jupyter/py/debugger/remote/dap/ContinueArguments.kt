/*
 * Arguments for continue: the target threadId and an optional singleThread flag.
 */
package com.intellij.jupyter.py.debugger.remote.dap

interface ContinueArguments {
  val threadId: Int
  val singleThread: Boolean?
}
