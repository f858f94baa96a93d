/*
 * Restores a JupyterHubAuthHandler from saved parameters, taking a String "username" (empty
 * otherwise) and using the path of urlString as the hub prefix.
 */
package com.intellij.jupyter.core.jupyter.connections.auth.hub

import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthHandler
import java.net.URI

class JupyterHubAuthHandlerFactory : JupyterAuthHandler.Factory<JupyterHubAuthHandler> {
  override val type: String get() = "jupyterhub"
  override fun load(params: Map<String, Any>, urlString: String): JupyterHubAuthHandler {
    val username = params["username"] as? String ?: ""
    return JupyterHubAuthHandler(username, URI(urlString).path)
  }
}
