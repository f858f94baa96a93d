/*
 * Helpers for finding a Jupyter server's root and cleaning up connection URIs. detectBaseUriByApi
 * walks a URI upward one path segment at a time and probes each candidate through
 * isRootForJupyter, which fetches the api endpoint via getStringResponse and execRequest. The URI
 * extensions strip the token query parameter, cut hub-style paths at the user segment or a
 * trailing hub, and read the name after user.
 */
package com.intellij.jupyter.core.jupyter.connections.auth.utils

import com.fasterxml.jackson.databind.json.JsonMapper
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.notebooks.jupyter.core.jupyter.preview.addPathSegment
import com.intellij.notebooks.jupyter.core.jupyter.preview.dropLastPathSegment
import com.intellij.notebooks.jupyter.core.jupyter.preview.pathSegments
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.progress.ProgressManager
import com.intellij.util.queryParameters
import com.intellij.util.withPath

import java.io.InputStream
import java.net.URI

import org.apache.http.client.utils.URIBuilder
import org.apache.http.message.BasicHeader

internal object JupyterNoteAuthUtils {
  /**
   * For example, path /a/b probes /a/b/api, then /a/api, and continues upward; the empty path is
   * also probed, then ConfigurationException is thrown.
   */
  suspend fun detectBaseUriByApi(uri: URI, session: HttpSession): URI {
    var curUri = uri.removeTokenFromQuery()
    while (true) {
      val isRoot = isRootForJupyter(curUri, session)
      if (isRoot) {
        return curUri
      }
      if (curUri.path.isEmpty()) {
        throw ConfigurationException(JupyterBundle.message("dialog.message.unable.to.identify.baseurl.jupyter.server"))
      }
      curUri = curUri.dropLastPathSegment()
    }
  }

  /**
   * Keeps only the segments before the first user segment, so hub, user, alice leaves hub; without
   * user the path stays whole.
   */
  fun URI.hubUri(): URI {
    var cleanURI = this.removeTokenFromQuery()
    val indexOfUser = cleanURI.pathSegments.indexOfFirst { it == "user" }
    val hubPath = if (indexOfUser >= 0) {
      cleanURI.pathSegments.take(indexOfUser).joinToString("/")
    } else {
      cleanURI.path
    }
    cleanURI = cleanURI.withPath(hubPath)
    return cleanURI
  }

  fun URI.removeHub(): URI = if (pathSegments.lastOrNull() == "hub") dropLastPathSegment() else this

  fun URI.removeQueryParams(vararg params: String): URI {
    val newQueries = queryParameters.minus(params).map { BasicHeader(it.key, it.value) }
    val uri = URIBuilder(this).setParameters(newQueries).build()
    return uri
  }

  fun URI.removeTokenFromQuery(): URI = removeQueryParams("token")

  /**
   * Returns null when no user segment exists or nothing follows it.
   */
  fun URI.getUserFromPath(): String? {
    val segments = pathSegments
    val userIndex = segments.indexOf("user")
    if (userIndex == -1) return null
    return segments.getOrNull(userIndex + 1)
  }

  internal suspend fun execRequest(uri: URI, session: HttpSession): HttpSession.Response<InputStream>? {
    val indicator = ProgressManager.getInstance().progressIndicator
    // A cancelled indicator gives null without sending anything.
    if (indicator?.isCanceled == true) {
      return null
    }
    val request = HttpSession.Request(HttpSession.Method.GET, uri)
    return session.executeAsync(request)?.second
  }

  suspend fun getStringResponse(uri: URI, session: HttpSession): String? {
    // Non-200 replies and cancellation both give null.
    return execRequest(uri, session)?.takeIf { it.statusCode == 200 }?.body?.bufferedReader()?.readText()
  }

  // A Jupyter server root answers on "api" with a JSON object containing its version
  private suspend fun isRootForJupyter(uri: URI, session: HttpSession): Boolean {
    val apiUri = uri.addPathSegment("api")
    val stringResponse = getStringResponse(apiUri, session)
    // A null body, invalid JSON or a missing version field throws inside runCatching and counts as
    // not a root.
    val version = runCatching { JsonMapper.builder().build().readTree(stringResponse)["version"].asText() }.getOrNull()
    return version != null
  }

}
