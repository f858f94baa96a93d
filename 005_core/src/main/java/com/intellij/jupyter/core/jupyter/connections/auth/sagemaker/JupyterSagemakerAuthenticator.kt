/*
 * Authenticates to a SageMaker-hosted Jupyter server by sending a keep-alive GET to the given URI
 * and requiring a 200 reply. The URI the session reports for that reply is trimmed up to the
 * server root, which becomes the session's base URI, and an empty params marker is returned.
 * detectBaseURI returns its input unchanged, so authenticate is where the root is found.
 */
package com.intellij.jupyter.core.jupyter.connections.auth.sagemaker

import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthParams
import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthenticator
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.notebooks.jupyter.core.jupyter.preview.dropLastPathSegment

import java.net.URI

internal class JupyterSagemakerAuthenticator : JupyterAuthenticator {
  override suspend fun detectBaseURI(uri: URI, params: JupyterAuthParams, session: HttpSession): URI = uri

  override suspend fun authenticate(baseURI: URI, params: JupyterAuthParams, session: HttpSession): JupyterAuthParams {
    val initialRequest = HttpSession.Request(HttpSession.Method.GET, baseURI, listOf("Connection" to "keep-alive"))
    val (realJupyterUri, response) = session.executeAsync(initialRequest)
    if (response.statusCode != 200) {
      error(JupyterRemoteBundle.message("connection.error.cannot.auth.to.sage.maker"))
    }
    // Strip path segments down to the server root, skipping any "nbclassic" parts
    var uri = realJupyterUri.dropLastPathSegment()
    while (uri.path.contains("nbclassic")) {
      uri = uri.dropLastPathSegment()
    }

    // Later requests on this session resolve against this root, so it is set before returning.
    session.baseURI = uri
    return JupyterSagemakerAuthParams()
  }
}
