/*
 * Logs in to a Jupyter server with a token or password over a shared HttpSession. authenticate
 * puts the token in an Authorization header on the session. It then runs authenticateWithToken,
 * which checks whether the server shows a login page, reads or fetches an XSRF token, and posts
 * the login form only when a password is needed. The session's base headers and xsrfToken are
 * state shared across these calls. detectBaseURI finds the server root while keeping the token out
 * of the returned URI.
 */
package com.intellij.jupyter.core.jupyter.connections.auth.token

import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthParams
import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthenticator
import com.intellij.jupyter.core.jupyter.connections.auth.utils.JupyterNoteAuthUtils
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterLoginException
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession.Method
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession.Request
import com.intellij.notebooks.jupyter.core.jupyter.preview.addPathSegment
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.queryParameters

import java.net.URI

import org.apache.http.Consts
import org.apache.http.client.entity.UrlEncodedFormEntity
import org.apache.http.entity.ContentType
import org.apache.http.message.BasicNameValuePair

class JupyterTokenAuthenticator : JupyterAuthenticator {

  /**
   * The cast throws if params is not JupyterTokenAuthParams. The header is set before any request,
   * so the probing in authenticateWithToken already carries the token.
   */
  override suspend fun authenticate(baseURI: URI, params: JupyterAuthParams, session: HttpSession): JupyterAuthParams {
    session.baseURI = baseURI
    val token = (params as JupyterTokenAuthParams).token
    session.setBaseHeaders(listOf("Authorization" to "token $token"))
    authenticateWithToken(baseURI, token, session)
    return JupyterTokenAuthParams(token)
  }

  override suspend fun detectBaseURI(uri: URI, params: JupyterAuthParams, session: HttpSession): URI {
    params as JupyterTokenAuthParams
    // A blank token sets no header, so the probing requests go out without authorization.
    if (params.token.isNotBlank()) {
      session.setBaseHeaders(listOf("Authorization" to "token ${params.token}"))
    }
    return JupyterNoteAuthUtils.run {
      // The token is stripped before detection, and token and next are stripped from the result,
      // so the returned base URI carries neither.
      val cleanURI = uri.removeTokenFromQuery()
      detectBaseUriByApi(cleanURI, session).removeQueryParams("token", "next")
    }
  }

  suspend fun authenticateWithToken(uri: URI, token: String, session: HttpSession) {
    val requiresPassword = needPassword(uri, session)

    // This XSRF fetch runs before the early return below, so a login page is requested even when
    // no password turns out to be needed.
    if (session.xsrfToken == null) {
      fillXSRFToken(uri,session, "")
    }

    if (!requiresPassword) {
      return
    }

    // An explicit token wins; a blank one falls back to the URI's token parameter. For example,
    // token "" with ?token=abc gives "abc". With neither, a JupyterLoginException is thrown.
    val userPassword = token.ifBlank { uri.queryParameters["token"] }
                       ?: throw JupyterLoginException(uri.toASCIIString(), false)
    val xsrfToken = session.xsrfToken
    val uriWithoutToken = JupyterNoteAuthUtils.run { uri.removeTokenFromQuery() }

    // If still no XSRF token, a tree page is requested with the password as an authservice_session
    // cookie instead of posting the login form.
    if (xsrfToken == null) {
      fillXSRFToken(uriWithoutToken, session, "authservice_session=$userPassword")
    }
    else {
      login(uriWithoutToken, session, userPassword)
    }
  }

  private suspend fun needPassword(uri: URI, session: HttpSession): Boolean {
    val initialRequest = Request(Method.GET,
                                 uri,
                                 listOf("Connection" to "keep-alive"))
    val (lastURI, response) = session.executeAsync(initialRequest)

    // The path checks use lastURI, the URI reached after redirects, so landing on a login page
    // with 200 means a password is required.
    if (response.statusCode == 200 && lastURI.path.contains("login")) {
      return true
    }

    if (response.statusCode == 200 && lastURI.path.contains("lab?")) {
      return false
    }

    // Fallback probe of /tree: 404 means no server and counts as no password; any other non-200,
    // such as 403, means a password is required.
    val treeUrl = uri.addPathSegment("/tree")

    val treeRequest = Request(Method.GET, treeUrl, listOf("Connection" to "keep-alive"), null, 0)

    val (_, treeRequestResponse) = session.executeAsync(treeRequest)

    if (treeRequestResponse.statusCode == 404) {
      Logger.getInstance(JupyterTokenAuthenticator::class.java).info("Jupyter Server not found at $uri, got 404 for $treeUrl")
      return false
    }

    return treeRequestResponse.statusCode != 200
  }

  private suspend fun fillXSRFToken(url: URI, session: HttpSession, sessionCookie: String) {
    val tokenUrl: URI
    val headers: List<Pair<String, String>>

    // With a cookie, the tree page is requested; without one, the login page.
    if (sessionCookie.isNotEmpty()) {
      tokenUrl = url.addPathSegment("tree")
      headers = listOf("Connection" to "keep-alive",
                       "Cookie" to sessionCookie)
    }
    else {
      tokenUrl = url.addPathSegment("login")
      headers = listOf("Connection" to "keep-alive")
    }

    val request = Request(Method.GET,
                          tokenUrl,
                          headers)
    session.executeAsync(request)
  }

  private suspend fun login(url: URI, session: HttpSession, passwordOrToken: String) {
    // passwordOrToken could be either token or the actual password.

    val data = listOfNotNull("password" to passwordOrToken,
                             session.xsrfToken?.let { "_xsrf" to it }).map {
      BasicNameValuePair(it.first, it.second)
    }

    val postParams = UrlEncodedFormEntity(data, Consts.UTF_8)
    val loginUri = url.addPathSegment("login")
    val loginRequest = Request(Method.POST, loginUri,
                               listOf("Content-Type" to ContentType.APPLICATION_FORM_URLENCODED.mimeType),
                               body = postParams.content)

    val loginResponse = session.executeAsync(loginRequest).second

    // Only 200 and 302 count as success; every other status throws the same exception.
    when (loginResponse.statusCode) {
      200, 302 -> return
      401, 403 -> throw JupyterLoginException(loginUri.toASCIIString(), false)
      else -> throw JupyterLoginException(loginUri.toASCIIString(), false)
    }
  }
}
