/*
 * Routes authentication and base-URI detection to a token or hub authenticator, chosen by the
 * runtime type of the params. Each companion helper creates a fresh authenticator per call, so no
 * state is shared between calls. Authentication lets failures propagate, while detection turns
 * every thrown failure into a logged warning and returns the URI it was given.
 */
package com.intellij.jupyter.core.jupyter.connections.auth

import com.intellij.jupyter.core.jupyter.connections.auth.hub.JupyterHubAuthParams
import com.intellij.jupyter.core.jupyter.connections.auth.hub.JupyterHubAuthenticator
import com.intellij.jupyter.core.jupyter.connections.auth.token.JupyterTokenAuthParams
import com.intellij.jupyter.core.jupyter.connections.auth.token.JupyterTokenAuthenticator
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.openapi.diagnostic.Logger
import java.net.URI

interface JupyterAuthenticator {
  suspend fun authenticate(baseURI: URI, params: JupyterAuthParams, session: HttpSession): JupyterAuthParams

  suspend fun detectBaseURI(uri: URI, params: JupyterAuthParams, session: HttpSession): URI

  companion object {
    /**
     * A params type that is neither token nor hub makes error() throw IllegalStateException naming
     * that class.
     */
    suspend fun authenticateSession(baseURI: URI, params: JupyterAuthParams, session: HttpSession): JupyterAuthParams {
      return when (params) {
        is JupyterTokenAuthParams -> JupyterTokenAuthenticator().authenticate(baseURI, params, session)
        is JupyterHubAuthParams -> JupyterHubAuthenticator().authenticate(baseURI, params, session)
        else -> error("Unknown auth params ${params::class.java.name}")
      }
    }

    suspend fun detectUri(uri: URI, params: JupyterAuthParams, session: HttpSession): URI {
      // The error() for an unrecognised params type is caught below too, so such params yield the
      // input uri rather than an exception.
      return try {
        when (params) {
          is JupyterTokenAuthParams -> JupyterTokenAuthenticator().detectBaseURI(uri, params, session)
          is JupyterHubAuthParams -> JupyterHubAuthenticator().detectBaseURI(uri, params, session)
          else -> error("Unknown auth params ${params::class.java.name}")
        }
      }
      catch (e: Throwable) {
        // Fall back to the given URI when detection fails
        Logger.getInstance(this::class.java).warn("Failed to detect base URI for $uri", e)
        uri
      }
    }
  }
}
