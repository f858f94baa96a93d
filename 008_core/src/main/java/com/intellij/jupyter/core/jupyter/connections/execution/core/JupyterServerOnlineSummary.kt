/*
 * Server status carrying kernelSpecs as a list of strings; accept routes to the visitor's matching
 * overload.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

data class JupyterServerOnlineSummary(val kernelSpecs: List<String>) : JupyterServerStatus {
  override fun <T> accept(visitor: JupyterServerStatus.Visitor<T>): T {
    return visitor.visit(this)
  }
}
