package com.intellij.jupyter.core.jupyter.server.common

/**
 * Jupyter Server is probably not running.
 */
object JupyterServerStopped : JupyterServerState() {
  /**
   * Singleton; it carries no connection data.
   */
  override fun <T> accept(visitor: Visitor<T>): T = visitor.visit(this)
}
