/*
 * Creates server instances from connection parameters and supports only the JUPYTERLAB server
 * type.
 */
package com.intellij.jupyter.py.connections.server

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServersFactory

class PyJupyterServersFactory : JupyterServersFactory {
  override fun create(connectionParameters: JupyterConnectionParameters): JupyterServer? {
    if (connectionParameters.serverType == "JUPYTERLAB") {
      return JupyterlabServer(connectionParameters)
    } else {
      // Despite the nullable return type, unknown types throw IllegalStateException.
      error("No Server for ${connectionParameters.serverType}")
    }
  }
}
