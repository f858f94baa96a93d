/*
 * Authenticates a Jupyter connection and resolves its base URI by dispatching on the concrete
 * params type to the token, hub or SageMaker authenticator. Each companion call creates a fresh
 * authenticator, so no state carries between calls. authenticateSession lets failures propagate,
 * while detectUri logs them and falls back to the URI it was given.
 */
package com.intellij.jupyter.core.jupyter.connections.auth

import com.intellij.jupyter.core.jupyter.connections.auth.hub.JupyterHubAuthParams
import com.intellij.jupyter.core.jupyter.connections.auth.hub.JupyterHubAuthenticator
import com.intellij.jupyter.core.jupyter.connections.auth.sagemaker.JupyterSagemakerAuthParams
import com.intellij.jupyter.core.jupyter.connections.auth.sagemaker.JupyterSagemakerAuthenticator
import com.intellij.jupyter.core.jupyter.connections.auth.token.JupyterTokenAuthParams
import com.intellij.jupyter.core.jupyter.connections.auth.token.JupyterTokenAuthenticator
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.openapi.diagnostic.Logger
import java.net.URI

interface JupyterAuthenticator {
  suspend fun authenticate(baseURI: URI, params: JupyterAuthParams, session: HttpSession): JupyterAuthParams?

  suspend fun detectBaseURI(uri: URI, params: JupyterAuthParams, session: HttpSession): URI

  companion object {
    /**
     * Any params type outside the three handled subclasses fails with an IllegalStateException
     * from error().
     */
    suspend fun authenticateSession(baseURI: URI, params: JupyterAuthParams, session: HttpSession): JupyterAuthParams {
      return when (params) {
        is JupyterTokenAuthParams -> JupyterTokenAuthenticator().authenticate(baseURI, params, session)
        is JupyterHubAuthParams -> JupyterHubAuthenticator().authenticate(baseURI, params, session)
        is JupyterSagemakerAuthParams -> JupyterSagemakerAuthenticator().authenticate(baseURI, params, session)
        else -> error("Unknown auth params ${params.javaClass.name}")
      }
    }

    suspend fun detectUri(uri: URI, params: JupyterAuthParams, session: HttpSession): URI {
      // Throwable is caught here, so every failure is logged as a warning instead of thrown,
      // including the error() for an unknown params type.
      try {
        return when (params) {
          is JupyterTokenAuthParams -> JupyterTokenAuthenticator().detectBaseURI(uri, params, session)
          is JupyterHubAuthParams -> JupyterHubAuthenticator().detectBaseURI(uri, params, session)
          is JupyterSagemakerAuthParams -> JupyterSagemakerAuthenticator().detectBaseURI(uri, params, session)
          else -> error("Unknown auth params ${params.javaClass.name}")
        }
      }
      catch (t: Throwable) {
        Logger.getInstance(JupyterAuthenticator.Companion::class.java).warn("Failed to detect base URI for $uri", t)
      }
      // Reached only after a failure, so the caller gets the input uri back unchanged.
      return uri
    }
  }
}
