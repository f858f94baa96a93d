/*
 * Registers the "notebook" auth type and builds its handler from the saved "token" entry, which
 * becomes null when missing or not a string.
 */
package com.intellij.jupyter.core.jupyter.connections.auth.notebook

import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthHandler

class JupyterNotebookAuthHandlerFactory : JupyterAuthHandler.Factory<JupyterNotebookAuthHandler> {
  override val type: String
    get() = "notebook"

  override fun load(params: Map<String, Any>, urlString: String): JupyterNotebookAuthHandler {
    return JupyterNotebookAuthHandler(params["token"] as? String)
  }
}
