/*
 * Authenticates an HTTP session against a Jupyter server by token, and finds the server's base
 * URI. Both entry points send the token in an Authorization header on the shared session.
 * authenticate then probes whether a password is required and fetches a login or tree page before
 * it posts credentials. The probes and the login post all reuse the same session, so the XSRF
 * token the probes leave on it is what gets sent with the form.
 */
package com.intellij.jupyter.core.jupyter.connections.auth.token

import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthParams
import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthenticator
import com.intellij.jupyter.core.jupyter.connections.auth.utils.JupyterNoteAuthUtils
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterLoginException
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.notebooks.jupyter.core.jupyter.preview.addPathSegment
import com.intellij.openapi.diagnostic.logger
import com.intellij.util.getQueryParameters
import java.net.URI
import org.apache.http.Consts
import org.apache.http.client.entity.UrlEncodedFormEntity
import org.apache.http.entity.ContentType
import org.apache.http.message.BasicNameValuePair

class JupyterTokenAuthenticator : JupyterAuthenticator {
  override suspend fun authenticate(baseURI: URI, params: JupyterAuthParams, session: HttpSession): JupyterAuthParams {
    // The cast throws ClassCastException for any other params type.
    params as JupyterTokenAuthParams
    val token = params.token
    session.setBaseHeaders(listOf("Authorization" to "token " + token))
    authenticateWithToken(baseURI, token, session)
    return JupyterTokenAuthParams(token)
  }

  override suspend fun detectBaseURI(uri: URI, params: JupyterAuthParams, session: HttpSession): URI? {
    params as JupyterTokenAuthParams
    val token = params.token

    // A blank token sets no header, so the API probe below goes out unauthenticated.
    if (token.isNotBlank()) {
      session.setBaseHeaders(listOf("Authorization" to "token " + token))
    }
    val cleanURI = JupyterNoteAuthUtils.removeTokenFromQuery(uri)
    return JupyterNoteAuthUtils.detectBaseUriByApi(cleanURI, session)
  }


  /**
   * The probe runs before the XSRF fetch. The XSRF page is fetched even when no password is
   * needed, and then the method returns with no login.
   */
  suspend fun authenticateWithToken(uri: URI, token: String, session: HttpSession) {
    val requiresPassword = needPassword(uri, session)
    val xsrf = session.xsrfToken;
    if (xsrf == null) fillXSRFToken(uri, session)
    if (!requiresPassword)
      return; // Trivial case: no auth required

    // A blank token falls back to the "token" query parameter. For example, ?token=abc gives
    // "abc".
    val password = token.ifBlank { uri.getQueryParameters()["token"] }
    password ?: throw JupyterLoginException(uri.toASCIIString(), false) // expect token in query

    val firstRequest = session.xsrfToken;
    val cleanUri = JupyterNoteAuthUtils.removeTokenFromQuery(uri)
    // If the session still has no XSRF token after the login page, no form is posted.
    if (firstRequest == null) {
      // No XSRF token yet: retry with the password passed as a session cookie
      fillXSRFToken(cleanUri, session, "authservice_session=" + password)
      return
    }
    login(cleanUri, session, password)
  }

  /**
   * Returns true for a 200 whose returned URI path contains "login". Returns false for a 200 whose
   * path contains "lab?". Otherwise it decides from a GET to /tree.
   */
  private suspend fun needPassword(uri: URI, session: HttpSession): Boolean {

    val lastURIAndAnswer = session.executeAsync(HttpSession.Request(
      HttpSession.Method.GET,
      uri,
      listOf("Connection" to "keep-alive")
    ))

    val lastURI = lastURIAndAnswer.first
    val answer = lastURIAndAnswer.second

    if (answer.statusCode == 200 && lastURI.path.contains("login")) {
      return true
    }
    if (answer.statusCode == 200 && lastURI.path.contains("lab?")) {
      return false
    }
    val nbURI = addPathSegment(uri, "/tree")

    val nbRequest = session.executeAsync(HttpSession.Request(
      HttpSession.Method.GET, nbURI,
      listOf("Connection" to "keep-alive"),
      null,
      0
    ))

    val nbResponse = nbRequest.second
    // A 404 counts as no password needed; it is only logged.
    if (nbResponse.statusCode == 404) {
      logger<JupyterTokenAuthenticator>().info("Jupyter Server not found at " + uri + ", got 404 for " + nbURI)
      return false
    }
    // Any other non-200, for example a 403 from /tree, means a password is needed.
    if (nbResponse.statusCode != 200) {
      return true
    }
    return false
  }

  /**
   * The response is discarded; callers read session.xsrfToken afterwards. A non-empty cookie
   * targets "tree", and an empty one targets "login".
   */
  private suspend fun fillXSRFToken(url: URI, session: HttpSession, sessionCookie: String = "") {
    val requestURI = if(sessionCookie.isNotEmpty()) addPathSegment(url, "tree") else addPathSegment(url, "login")

    val headers = mutableListOf(
      "Connection" to "keep-alive"
    )
    if (sessionCookie.isNotEmpty()) {
      headers.add("Cookie" to sessionCookie)
    }
    session.executeAsync(HttpSession.Request(HttpSession.Method.GET, requestURI, headers))
  }

  private suspend fun login(url: URI, session: HttpSession, passwordOrToken: String) {
    // The form holds the password, plus _xsrf only when the session has one, encoded as UTF-8.
    val params = UrlEncodedFormEntity(listOfNotNull(
      "password" to passwordOrToken,
      session.xsrfToken?.let { "_xsrf" to it }
    ).map { (name, value) ->
      BasicNameValuePair(name, value)
    }, Consts.UTF_8)

    val loginURL = addPathSegment(url, "login")
    val loginReq = HttpSession.Request(
      HttpSession.Method.POST,
      loginURL,
      listOf("Content-Type" to ContentType.APPLICATION_FORM_URLENCODED.mimeType),
      params.content
    )

    val loginResponse = session.executeAsync(loginReq).second
    // A 302 counts as success, as well as a 200.
    if (loginResponse.statusCode == 200 || loginResponse.statusCode == 302) {
      return
    }
    // The 401/403 branch and the fallthrough throw the same exception.
    if (loginResponse.statusCode == 401 || loginResponse.statusCode == 403) {
      throw JupyterLoginException(loginURL.toASCIIString(), false)
    }
    throw JupyterLoginException(loginURL.toASCIIString(), false)

  }
}
