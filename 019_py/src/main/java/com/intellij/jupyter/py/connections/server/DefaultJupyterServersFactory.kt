/*
 * Supplies the default server type: it wraps the connection parameters in a JupyterServerImpl with
 * no other setup.
 */
package com.intellij.jupyter.py.connections.server

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServersFactory

internal class DefaultJupyterServersFactory : JupyterServersFactory {
  override fun create(connectionParameters: JupyterConnectionParameters): JupyterServer {
    // Each call builds a new server, and nothing is cached between calls.
    return JupyterServerImpl(connectionParameters)
  }
}
