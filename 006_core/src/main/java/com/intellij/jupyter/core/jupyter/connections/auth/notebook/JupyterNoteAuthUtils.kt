/*
 * Helpers for logging in with a password or token to a Jupyter server that the IDE does not
 * manage. logInToJupyterServer fetches the login form with a GET, then posts a form-encoded
 * password and any session XSRF token through the same HttpSession. It raises
 * JupyterLoginException on any status other than 200 or 302. Smaller helpers pick the server URI
 * from connection parameters, strip token query parameters from a URI and flag 401/403 responses.
 */
package com.intellij.jupyter.core.jupyter.connections.auth.notebook

import com.intellij.credentialStore.OneTimeString
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.JupyterLoginException
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.util.withPath

import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import org.apache.http.client.utils.URIBuilder
import org.apache.http.client.utils.URLEncodedUtils
import org.apache.http.entity.ContentType

object JupyterNoteAuthUtils {
  /**
   * Direct locations yield their URI; a Tunneled location is logged as an error but its URI is
   * still returned, so callers always get a value.
   */
  internal fun uriOfUnmanagedNotebookServer(
    location: JupyterConnectionParameters.Location
  ): URI = when (location) {
    is JupyterConnectionParameters.Location.Direct -> location.uri
    is JupyterConnectionParameters.Location.Tunneled -> {
      thisLogger().error("Unexpected location for non-managed Jupyter Notebook server: $location")
      location.uri
    }
  }


  /**
   * Logs in to a Jupyter server: fetches its login form first, then posts the password or token
   * (together with the XSRF token of the session, if any) to the same form.
   */
  internal suspend fun logInToJupyterServer(
    redirectingSession: HttpSession,
    baseURI: URI,
    passwordOrToken: OneTimeString,
  ) {
    // The trailing slash is dropped before appending, so a base path of "/nb/" becomes "/nb/login"
    // rather than "/nb//login".
    val loginUri = baseURI.withPath(baseURI.path.removeSuffix("/") + LOGIN_FORM_URI_PATH)

    val getResponse = redirectingSession.executeAsync(HttpSession.Request(HttpSession.Method.GET, loginUri)).second

    // A 302 counts as success along with 200; any other status stops here, before the password is
    // sent.
    when (getResponse.statusCode) {
      HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_MOVED_TEMP -> {
      }
      else -> throw JupyterLoginException(loginUri.toASCIIString(), false)
    }

    // Builds password=<encoded>[&_xsrf=<encoded>]; for example, "a b&c" encodes to "a+b%26c". The
    // XSRF part is added only when the session holds a token, which is read after the GET has
    // finished.
    val formBody = buildString {
      append(LOGIN_FORM_PASSWORD_FIELD_NAME)
      append("=")
      append(URLEncoder.encode(passwordOrToken.toString(true), StandardCharsets.UTF_8.name()))
      redirectingSession.xsrfToken?.run {
        append("&")
        append(XSRF_COOKIE_NAME)
        append("=")
        append(URLEncoder.encode(this, StandardCharsets.UTF_8.name()))
      }
    }
    val response = redirectingSession.executeAsync(
      HttpSession.Request(
        HttpSession.Method.POST,
        loginUri,
        listOf("Content-Type" to ContentType.APPLICATION_FORM_URLENCODED.mimeType),
        formBody.toByteArray().inputStream()
      )
    ).second

    // A 401 or 403 raises the same JupyterLoginException as every other status except 200 and 302.
    when (response.statusCode) {
      HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_MOVED_TEMP -> return
      HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN -> throw JupyterLoginException(loginUri.toASCIIString(), false)
      else -> throw JupyterLoginException(loginUri.toASCIIString(), false)
    }
  }

  /**
   * Drops every query parameter named token in any letter case and keeps the rest, so ?a=1&Token=x
   * becomes ?a=1.
   */
  internal fun URI.removeTokenFromQuery(): URI {
    val builder = URIBuilder(this)
    val filteredParameters = URLEncodedUtils.parse(query?.trimStart('?'), null)
      .filterNot { it.name.lowercase() == "token" }
    return builder.setParameters(filteredParameters).build()
  }

  internal fun HttpSession.Response<*>.isForbiddenOrNotAuthorized(): Boolean = when (statusCode) {
    HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_UNAUTHORIZED -> true
    else -> false
  }

  const val LOGIN_FORM_URI_PATH: String = "/login"
  const val XSRF_COOKIE_NAME: String = "_xsrf"

  private const val LOGIN_FORM_PASSWORD_FIELD_NAME = "password"
  const val LOGIN_ATTEMPTS = 3
}
