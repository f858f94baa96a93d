/*
 * Holds a discovered server's target URI, notebook auth handler and server path, with value
 * equality so sets of them can be compared.
 */
package com.intellij.jupyter.core.jupyter.connections.management

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.auth.notebook.JupyterNotebookAuthHandler
import java.net.URI

data class DiscoveredServer(
  val targetUri: URI,
  val authHandler: JupyterNotebookAuthHandler,
  val serverPath: JupyterConnectionParameters.ServerPath)
