package com.intellij.jupyter.core.jupyter.server.common

/** Jupyter Server is starting. */
object JupyterServerStarting : JupyterServerState() {
  /**
   * Singleton; visitors get the shared instance.
   */
  override fun <T> accept(visitor: Visitor<T>): T = visitor.visit(this)
}
