/*
 * Logs in to a JupyterHub server and prepares an HttpSession for later API calls. authenticate
 * finds the hub root, gets a working API token from getJupyterAuthInfo, then checks the token by
 * fetching the user record. After that it stores "Authorization: token …" as the session's base
 * headers, so later requests send it. detectBaseURI asks the hub API for its base URI and appends
 * the user's server path. Both entry points cast params to JupyterHubAuthParams, so any other
 * params type fails with a ClassCastException.
 */
package com.intellij.jupyter.core.jupyter.connections.auth.hub

import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthParams
import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthenticator
import com.intellij.jupyter.core.jupyter.connections.auth.utils.JupyterNoteAuthUtils
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.jupyter.core.jupyter.connections.http.getAsyncObject
import com.intellij.jupyter.core.jupyter.connections.http.postObjectAsync
import com.intellij.notebooks.jupyter.core.jupyter.preview.addPathSegment
import com.intellij.openapi.diagnostic.thisLogger
import kotlinx.serialization.json.JsonObject
import java.net.URI

class JupyterHubAuthenticator : JupyterAuthenticator {

  /**
   * Returns a copy of params whose token field holds the token that was used, so callers can keep
   * it and reuse it.
   */
  override suspend fun authenticate(baseURI: URI, params: JupyterAuthParams, session: HttpSession): JupyterAuthParams? {
    val hubRootUri = JupyterNoteAuthUtils.removeHub(JupyterNoteAuthUtils.hubUri(baseURI))
    params as JupyterHubAuthParams
    val (token, _) = getJupyterAuthInfo(params, session, hubRootUri)
    requestUserInfo(session, hubRootUri, params.username, token)

    // This runs only after requestUserInfo returns, so if that request throws, the session keeps
    // its old base headers.
    session.setBaseHeaders(listOf(
      "Authorization" to "token $token"
    ))

    return params.copy(token = token)
  }

  override suspend fun detectBaseURI(uri: URI, params: JupyterAuthParams, session: HttpSession): URI {
    params as JupyterHubAuthParams
    val hubUri = JupyterNoteAuthUtils.hubUri(uri)
    val baseURIByApi = JupyterNoteAuthUtils.detectBaseUriByApi(hubUri, session)
    val rootPath = JupyterNoteAuthUtils.removeHub(baseURIByApi)
    // For username alice, the returned URI is the hub root with user/alice appended.
    return rootPath.addPathSegment("user/${params.username}")
  }

  data class TokenInfo(
    val token: String,
    val tokenId: String,
  )

  // The password field may hold an API token, so it is tried first, then the stored token, and only then a new token is generated.
  private suspend fun getJupyterAuthInfo(params: JupyterAuthParams,
                                         session: HttpSession,
                                         baseURI: URI): TokenInfo {
    params as JupyterHubAuthParams
    if (params.password.isNotBlank() && verifyApiToken(session, baseURI, params.username, params.password)) {
      // The token id stays empty because this token was not created here.
      return TokenInfo(params.password, "")
    }

    if (params.token.isNotBlank() && verifyApiToken(session, baseURI, params.username, params.token)) {
      return TokenInfo(params.token, "")
    }
    /**
     * The password is sent as the login credential for a new token.
     */
    return generateNewApiToken(session, baseURI, params.username, params.password)
  }

  suspend fun generateNewApiToken(session: HttpSession,
                                  baseUrl: URI,
                                  username: String,
                                  password: String): TokenInfo {
    // The POST body has the shape {"auth": {"username", "password"}, "note": …}.
    val url = baseUrl.addPathSegment("hub/api/users/$username/tokens")
    JsonObject(mapOf())
    val requestBody = jackson.run {
      createObjectNode().run {
        replace("auth", createObjectNode().apply {
          put("username", username)
          put("password", password)
        })
        put("note", "Requested by Intellij Jupyter plugin")
        this
      }
    }
    mapOf(
      "auth" to mapOf(
        "username" to username,
        "password" to password
      ),
      "note" to "Requested by JupyterHub")
    // A null response becomes an IllegalStateException. Otherwise the token and its id are read
    // from the "token" and "id" fields.
    val requestJson = session.postObjectAsync(url, requestBody) ?: throw IllegalStateException("Cannot perform post $url")
    val token = requestJson["token"].asText()
    val tokenId = requestJson["id"].asText()
    return TokenInfo(token, tokenId)
  }

  suspend fun verifyApiToken(session: HttpSession, uri: URI, username: String, token: String): Boolean {
    return try {
      // Any exception from the user request counts as a rejected token, so the caller can try the
      // next credential.
      requestUserInfo(session, uri, username, token)
      true
    }
    catch (e: Exception) {
      thisLogger().info("Cannot auth with user $username on $uri")
      false
    }
  }

  suspend fun requestUserInfo(session: HttpSession,
                              baseUrl: URI,
                              username: String,
                              token: String,
                              includeStoppedServers: Boolean = false) {
    val path =
      if (!includeStoppedServers) "hub/api/users/$username"
      else "hub/api/users/$username?include_stopped_servers"
    val url = baseUrl.addPathSegment(path)
    // The token goes in an explicit header because the session's base headers may not carry it
    // yet. The response is only logged.
    val requestJson = session.getAsyncObject(url, listOf("Authorization" to "token $token"))
    thisLogger().info("Performed get user info. Response $requestJson")
  }
}
