package com.intellij.jupyter.core.jupyter.connections.exceptions

// exception, that can be resolved by client/user
abstract class JupyterResolvableException : JupyterExecutionException("") {

  /**
   * Each subclass defines how the client or user recovers.
   */
  abstract fun resolve()
  abstract val shouldNotLogAsFailed: Boolean
}
