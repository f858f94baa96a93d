/*
 * Holds the HTTP settings for a Jupyter server and builds its URL, adding a token query only under
 * token auth.
 */
package com.intellij.jupyter.core.jupyter.connections.runtime

import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthParams
import com.intellij.jupyter.core.jupyter.connections.auth.token.JupyterTokenAuthParams
import com.intellij.notebooks.jupyter.core.jupyter.preview.addQuery
import java.net.URI

data class JupyterHttpParams(
  val baseUrl: URI,
  val authParams: JupyterAuthParams,
  val authority: String,
  val useSystemProxy: Boolean = false,
) {
  fun toUrl(): String {
    return toURI().toASCIIString()
  }

  fun toURI(): URI {
    // A token of "abc" is passed to addQuery under the name token; a blank token, or any other
    // kind of auth, yields baseUrl unchanged.
    return when(authParams) {
      is JupyterTokenAuthParams -> authParams.token.takeIf { it.isNotBlank() }?.let { addQuery(baseUrl, "token", it) } ?: baseUrl
      else -> baseUrl
    }
  }
}
