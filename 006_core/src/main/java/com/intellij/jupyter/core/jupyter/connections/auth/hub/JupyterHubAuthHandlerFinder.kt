/*
 * Decides whether a URI serves JupyterHub with a single probe request, accepting either an
 * x-jupyterhub-version header (matched case-insensitively) or the JavaScript-required notice in
 * the body. It then derives the username and path prefix from a "user/<name>" path segment or,
 * failing that, from the login form in the HTML. It returns a new handler together with the hub
 * base URI.
 */
package com.intellij.jupyter.core.jupyter.connections.auth.hub

import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthHandlerFinder
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRest
import com.intellij.jupyter.core.jupyter.connections.http.unhandledResponseError
import com.intellij.openapi.diagnostic.Logger
import java.net.URI
import java.nio.charset.StandardCharsets
import org.apache.http.client.utils.URIBuilder
import org.apache.http.client.utils.URLEncodedUtils

class JupyterHubAuthHandlerFinder : JupyterAuthHandlerFinder {
  override fun find(uri: URI): Pair<JupyterHubAuthHandler, URI>? {
    // A missing response counts as "not JupyterHub" rather than as an error.
    val response = JupyterRest.execRequest(uri) ?: return null
    if (response.headers.map { it.first.lowercase() }.contains("x-jupyterhub-version")) {
      Logger.getInstance(JupyterHubAuthHandler::class.java).debug("URI $uri has header x-jupyterhub-version")
    } else if ("JupyterHub requires JavaScript" in response.body) {
      Logger.getInstance(JupyterHubAuthHandler::class.java).debug("URI $uri has 'JupyterHub requires JavaScript' in body")
    }
    else {
      Logger.getInstance(JupyterHubAuthHandler::class.java).debug("URL $uri doesn't look like a JupyterHub server")
      return null
    }

    val path = URLEncodedUtils.parsePathSegments(uri.path)
    val userSegmentIdx = path.indexOf("user")

    // The path branch needs a segment after the first "user", so a trailing "user" falls back to
    // form parsing. For example, "/jh/user/bob/tree" gives "bob" and prefix "/jh".
    val (username, uriPathPrefix) = if(userSegmentIdx < 0 || userSegmentIdx >= path.size - 1) {
      val username = ""
      // try to discover the URL prefix from the HTML login form
      val page = response.body
      // Captures the form action text before "/hub/login", e.g. action="/jh/hub/login?next=" gives
      // "/jh". A page without such a form raises unhandledResponseError.
      val uriPathPrefix = Regex("""<form.*action=['"]([^ "']*)/hub/login.*>""").find(page)?.groups?.get(1)?.value
                          ?: throw unhandledResponseError("Failed to retrieve URL prefix from a JupyterHub page",
                                                          HttpSession.Request(HttpSession.Method.GET, uri), response)
      username to uriPathPrefix
    } else {
      val username = path[userSegmentIdx + 1]
      // if that jupyter running with prefix URI, we have to cut prefix from url
      val uriPathPrefix = URLEncodedUtils.formatSegments(path.subList(0, userSegmentIdx), StandardCharsets.UTF_8)
      username to uriPathPrefix
    }

    // The returned base URI is the original with its path replaced by the prefix and its query and
    // fragment removed. The username stays empty in the form branch.
    return JupyterHubAuthHandler(username, uriPathPrefix) to URIBuilder(uri).setPath(uriPathPrefix).removeQuery().setFragment(null).build()
  }
}
