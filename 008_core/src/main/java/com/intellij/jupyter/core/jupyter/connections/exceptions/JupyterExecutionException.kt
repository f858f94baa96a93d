/*
 * Checked base for execution errors, whose message reads as an empty string when none was given.
 */
package com.intellij.jupyter.core.jupyter.connections.exceptions

open class JupyterExecutionException : Exception {
  constructor(message: String) : super(message)

  constructor(message: String, cause: Throwable) : super(message, cause)

  final override val message: String
    get() = super.message ?: ""
}
