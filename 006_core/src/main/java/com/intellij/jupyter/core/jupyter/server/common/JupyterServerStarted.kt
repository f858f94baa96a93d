/*
 * Server state reached after startup, carrying its connection parameters; accept routes it to the
 * visitor's matching visit overload.
 */
package com.intellij.jupyter.core.jupyter.server.common

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters

/** Jupyter Server started. */
class JupyterServerStarted(val connectionParameters: JupyterConnectionParameters) : JupyterServerState() {
  override fun <T> accept(visitor: Visitor<T>): T = visitor.visit(this)
}
