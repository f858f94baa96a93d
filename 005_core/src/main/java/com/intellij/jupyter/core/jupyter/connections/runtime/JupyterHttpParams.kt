package com.intellij.jupyter.core.jupyter.connections.runtime

import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthParams
import com.intellij.jupyter.core.jupyter.connections.auth.token.JupyterTokenAuthParams
import com.intellij.notebooks.jupyter.core.jupyter.preview.addQuery
import java.net.URI

/**
 * Describes connection properties of a Jupyter server
 */
data class JupyterHttpParams(val baseUrl: URI, val authParams: JupyterAuthParams, val authority: String, val useSystemProxy: Boolean = false) {
  /**
   * Carries the token query parameter from toURI, so the resulting string can hold a credential.
   */
  fun toUrl(): String = toURI().toASCIIString()

  /**
   * Only token auth with a non-blank token changes the URI; any other auth type yields baseUrl
   * unchanged.
   */
  fun toURI(): URI {
    // a blank token is not added to the query
    return (authParams as? JupyterTokenAuthParams)?.token?.takeUnless { it.isBlank() }?.let {
      baseUrl.addQuery("token", it)
    } ?: baseUrl
  }
}
