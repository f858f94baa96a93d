/*
 * Attach arguments, holding only an untyped, nullable __restart value.
 */
package com.intellij.jupyter.py.debugger.remote.dap

interface AttachRequestArguments {
  val __restart: Any?
}
