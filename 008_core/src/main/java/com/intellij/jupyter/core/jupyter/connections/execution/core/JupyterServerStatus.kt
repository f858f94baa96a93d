package com.intellij.jupyter.core.jupyter.connections.execution.core

/**
 * Class to check or get information about running Jupyter server
 */
interface JupyterServerStatus {
  /**
   * Double dispatch: each status picks its own visit overload, so callers branch on the concrete
   * status type without casts.
   */
  fun <T> accept(visitor: Visitor<T>): T

  interface Visitor<out T> {
    fun visit(status: JupyterServerNotConnected): T
    fun visit(status: JupyterServerOnlineSummary): T
  }
}
