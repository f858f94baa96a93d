/*
 * Recognises a Jupyter Notebook server from a URI. It strips a trailing tree or lab path, queries
 * the api endpoint for a JSON version, and returns an auth handler holding any query token,
 * together with the URI minus that token. A URI whose version cannot be read is not handled.
 */
package com.intellij.jupyter.core.jupyter.connections.auth.notebook

import com.fasterxml.jackson.databind.json.JsonMapper
import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthHandlerFinder
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRest
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.withSlash
import com.intellij.util.withPath
import java.net.URI
import java.nio.charset.StandardCharsets
import kotlin.Pair
import org.apache.http.NameValuePair
import org.apache.http.client.utils.URIBuilder
import org.apache.http.client.utils.URLEncodedUtils

class JupyterNotebookAuthHandlerFinder : JupyterAuthHandlerFinder {
  object Utils {
    @JvmStatic
    internal fun getToken(uri: URI): String? {
      // Matches the token parameter name case-insensitively: query TOKEN=abc yields abc, and a URI
      // with no query yields null.
      val query = uri.query ?: return null
      val params: List<NameValuePair> = URLEncodedUtils.parse(query.trimStart('?'), StandardCharsets.UTF_8)
      return params.firstOrNull { it.name.lowercase() == "token" }?.value
    }
  }

  override fun find(uri: URI): Pair<JupyterNotebookAuthHandler, URI>? {
    val uri = when {
      // For example, path /user/lab becomes /user/, so the api request targets the server base.
      uri.path.endsWith("tree") -> uri.withPath(uri.path.removeSuffix("tree"))
      uri.path.endsWith("lab") -> uri.withPath(uri.path.removeSuffix("lab"))
      else -> uri
    }
    val version = detectVersion(uri) ?: return null

    val fixedUri: URI = with(JupyterNoteAuthUtils) { uri.removeTokenFromQuery() }

    return (JupyterNotebookAuthHandler(Utils.getToken(uri)) to URIBuilder(fixedUri).build())
  }

  private fun detectVersion(uri: URI): String? {
    val apiUri = uri.withPath(uri.path.withSlash() + "api")
    val versionText = JupyterRest.getStringResponse(apiUri)
    return parseVersion(versionText)
  }

  private fun parseVersion(versionText: String): String? {
    try {
      val node = JsonMapper.builder().build().readTree(versionText)
      // A parse failure or a missing version field ends in the catch and yields null.
      return node.get("version").asText()
    } catch (e: Throwable) {
      return null
    }
  }
}
