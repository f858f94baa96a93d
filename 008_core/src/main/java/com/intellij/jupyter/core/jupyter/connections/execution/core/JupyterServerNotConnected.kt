/*
 * Server status meaning not connected; accept calls the visitor's overload for this class.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

class JupyterServerNotConnected : JupyterServerStatus {
  override fun <T> accept(visitor: JupyterServerStatus.Visitor<T>): T {
    return visitor.visit(this)
  }
}
