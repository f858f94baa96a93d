/*
 * Signals that authentication at a server URL was cancelled or failed, with an English message and
 * a localized one from the bundle.
 */
package com.intellij.jupyter.core.jupyter.connections

import com.intellij.jupyter.core.jupyter.JupyterBundle

class JupyterLoginException(
  private val url: String,
  private val cancelled: Boolean,
) : RuntimeException("Authentication at $url ${if (cancelled) "cancelled" else "failed"}"
) {
  /**
   * Uses the location's URI in ASCII form, so non-ASCII characters are escaped.
   */
  constructor(location: JupyterConnectionParameters.Location, cancelled: Boolean)
    : this(location.uri.toASCIIString(), cancelled)

  override fun getLocalizedMessage(): String {
    return if (cancelled)
      JupyterBundle.message("jupyter.login.exception.cancelled", url)
    else
      JupyterBundle.message("jupyter.login.exception.failed", url)
  }
}
