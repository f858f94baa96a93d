/*
 * Recognizes a Jupyter Notebook server from a URL and builds an auth handler for it. It appends
 * "api" to the path, fetches that endpoint and reads the "version" field of the JSON reply. When
 * no version can be read, it returns null. Otherwise it pairs a handler holding the URL's token
 * query value with the URL minus that token.
 */
package com.intellij.jupyter.core.jupyter.connections.auth.notebook

import com.fasterxml.jackson.databind.json.JsonMapper
import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthHandlerFinder
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRest
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.withSlash
import com.intellij.util.withPath
import org.apache.http.client.utils.URIBuilder
import org.apache.http.client.utils.URLEncodedUtils
import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.Locale

class JupyterNotebookAuthHandlerFinder : JupyterAuthHandlerFinder {
  override fun find(uri: URI): Pair<JupyterNotebookAuthHandler, URI>? {
    // A trailing "tree" is cut off, so a path of "/tree" is probed as "/api".
    val modifiedUri = if (uri.path.endsWith("tree")) uri.withPath(uri.path.removeSuffix("tree")) else uri
    // The version is only a presence check; its value is not used further.
    modifiedUri.detectVersion() ?: return null
    val fixedUri = JupyterNoteAuthUtils.removeTokenFromQuery(modifiedUri)
    // The token is read from the URL before it was stripped from the query.
    val token = Utils.getToken(modifiedUri)
    return JupyterNotebookAuthHandler(token) to URIBuilder(fixedUri).build()
  }

  private fun URI.detectVersion(): String? {
    // Try to detect Jupyter Notebook version
    val restToJupyterVersion = this.withPath(withSlash(this.path) + "api")
    val jupyterVersion = JupyterRest.getStringResponse(restToJupyterVersion)
    return parseVersion(jupyterVersion)
  }

  private fun parseVersion(version: String): String? {
    // Non-JSON text or a missing "version" field fails inside runCatching and yields null.
    return runCatching {
      JsonMapper.builder().build().readTree(version).get("version").asText()
    }.getOrNull()
  }

  object Utils {
    @JvmStatic
    internal fun getToken(uri: URI): String? {
      val query = uri.query ?: return null
      val paramsString = query.trimStart('?')
      val params = URLEncodedUtils.parse(paramsString, StandardCharsets.UTF_8) ?: return null
      // Names are matched case-insensitively and the first match wins, so "?Token=abc&token=x"
      // yields "abc".
      return params.firstOrNull {
        it.name.lowercase(Locale.ROOT) == "token"
      }?.value
    }
  }
}
