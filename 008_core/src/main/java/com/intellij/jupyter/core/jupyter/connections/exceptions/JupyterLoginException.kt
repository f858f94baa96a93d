/*
 * Authentication error for a server URL, where a flag separates user cancellation from failure.
 */
package com.intellij.jupyter.core.jupyter.connections.exceptions

import com.intellij.jupyter.core.jupyter.JupyterBundle

/**
 * The plain message is fixed English text, so url "srv" with cancelled true gives "Authentication
 * at srv cancelled".
 */
class JupyterLoginException(private val url: String, private val cancelled: Boolean) : RuntimeException("Authentication at %s %s".format(url,
                                                                                                                                          if (
                                                                                                                                            cancelled)
                                                                                                                                            "cancelled" else "failed")) {


  /**
   * The same flag picks between two localized bundle strings, each filled with the URL.
   */
  override fun getLocalizedMessage(): String {
    return if (cancelled) JupyterBundle.message("jupyter.login.exception.cancelled", url) else JupyterBundle.message("jupyter.login.exception.failed", url)
  }
}
