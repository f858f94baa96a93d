/*
 * Default factory: each create call wraps the given connection parameters in a new
 * JupyterServerImpl, with no caching or checks.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters

class DefaultJupyterServersFactory : JupyterServersFactory {
  override fun create(connectionParameters: JupyterConnectionParameters): JupyterServer {
    return JupyterServerImpl(connectionParameters)
  }
}
