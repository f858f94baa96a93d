package com.intellij.jupyter.core.jupyter.utils

import java.net.MalformedURLException
import java.net.URISyntaxException
import java.net.URL

/**
 * Checks and parses the server address a user types in the server settings.
 */
object JupyterUrlUtils {
  /**
   * @throws MalformedURLException when the text is no URL (for example, it has no scheme).
   */
  fun convertToUrlObject(url: String): URL = URL(url)

  /**
   * The error that makes [url] unusable as a server address, or null when it parses as a URL and
   * a URI.
   */
  fun validateUrl(url: String): Exception? =
    try {
      // toURI is stricter than URL: text with a space, for example, passes URL but fails here with
      // URISyntaxException.
      convertToUrlObject(url).toURI()
      null
    }
    catch (e: MalformedURLException) {
      e
    }
    catch (e: URISyntaxException) {
      e
    }
}
