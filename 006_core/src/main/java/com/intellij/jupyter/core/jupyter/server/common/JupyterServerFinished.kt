package com.intellij.jupyter.core.jupyter.server.common

/** Terminal state of Jupyter Server. */
object JupyterServerFinished : JupyterServerState() {
  /**
   * Singleton, so comparing by identity is enough to detect this state.
   */
  override fun <T> accept(visitor: Visitor<T>): T = visitor.visit(this)
}
