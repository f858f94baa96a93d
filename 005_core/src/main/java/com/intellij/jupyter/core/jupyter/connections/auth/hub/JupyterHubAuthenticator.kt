/*
 * Signs in to a JupyterHub server and prepares an HttpSession for calls to a user's single-user
 * server. detectBaseURI turns any hub URI into that user's server base, and authenticate then
 * picks a working API token for the session. To get a token, it tries the password as a token,
 * then the stored token, and only then asks the hub to create a new one. Each candidate is checked
 * by fetching the user's record with it. The chosen token becomes the session's default
 * Authorization header.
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
import java.net.URI
import kotlinx.serialization.json.JsonObject

/**
 * Authenticates against a JupyterHub server
 */
class JupyterHubAuthenticator : JupyterAuthenticator {
  /**
   * Finds the API endpoint via the session, strips the hub part, then appends user/<username>, so
   * for username "alice" the path ends in user/alice, without token or next query parameters.
   */
  override suspend fun detectBaseURI(uri: URI, params: JupyterAuthParams, session: HttpSession): URI {
    params as JupyterHubAuthParams
    val hubUri = JupyterNoteAuthUtils.run { uri.hubUri() }
    val apiEndpointUri = JupyterNoteAuthUtils.detectBaseUriByApi(hubUri, session)
    val apiUri = JupyterNoteAuthUtils.run { apiEndpointUri.removeHub() }
    val userServerBaseUri = apiUri.addPathSegment("user/" + params.username)
    return JupyterNoteAuthUtils.run { userServerBaseUri.removeQueryParams("token", "next") }
  }

  override suspend fun authenticate(baseURI: URI, params: JupyterAuthParams, session: HttpSession): JupyterAuthParams {
    // The session base is set before any request so that later calls on this session use it.
    session.baseURI = baseURI

    // Hub calls go to the root above the hub path, not to the user server.
    val hubRootUri = baseURI
      .let { JupyterNoteAuthUtils.run { it.hubUri() } }
      .let { JupyterNoteAuthUtils.run { it.removeHub() } }

    params as JupyterHubAuthParams
    val jupyterAuthInfo = getJupyterAuthInfo(params, session, hubRootUri)
    // Fails here, before the header is set, if the chosen token cannot read the user's record.
    requestUserInfo(session, hubRootUri, params.username, jupyterAuthInfo.token)
    session.setBaseHeaders(listOf("Authorization" to "token ${jupyterAuthInfo.token}"))
    return params.copy(jupyterAuthInfo.token)
  }

  data class TokenInfo(val token: String, val tokenId: String)

  /**
   * An empty tokenId means an existing token was reused rather than created.
   */
  private suspend fun getJupyterAuthInfo(params: JupyterAuthParams, session: HttpSession, baseURI: URI): TokenInfo {
    params as JupyterHubAuthParams
    /**
     * The password is tried as an API token first, so a token typed into the password field works
     * without creating a new one.
     */
    if (params.password.isNotBlank())
      if (verifyApiToken(session, baseURI, params.username, params.password)) {
        return TokenInfo(params.password, "")
      }
    if (params.token.isNotBlank())
      if (verifyApiToken(session, baseURI, params.username, params.token)) {
        return TokenInfo(params.token, "")
      }
    return generateNewApiToken(session, baseURI, params.username, params.password)
  }

  /**
   * Any exception from the lookup counts as rejection and is only logged, so network errors also
   * return false.
   */
  suspend fun verifyApiToken(session: HttpSession, uri: URI, username: String, token: String): Boolean {
    return try {
      requestUserInfo(session, uri, username, token)
      true
    }
    catch (e: Exception) {
      thisLogger().info("Cannot auth with user $username on $uri")
      false
    }
  }

  suspend fun generateNewApiToken(
    session: HttpSession,
    baseUrl: URI,
    username: String,
    password: String
  ): TokenInfo {
    // Posts the username and password under "auth" to the user's tokens endpoint; a null response
    // raises an error.
    val apiserverUrl = baseUrl
      .addPathSegment("hub/api/users/$username/tokens")
    JsonObject(emptyMap())
    val body = jackson.createObjectNode()
    val auth = jackson.createObjectNode()
    auth.put("username", username)
    auth.put("password", password)
    body.replace("auth", auth)
    body.put("note", "Requested by Intellij Jupyter plugin")
    mapOf(
      "auth" to mapOf("username" to username, "password" to password),
      "note" to "Requested by JupyterHub"
    )
    val response = session.postObjectAsync(apiserverUrl, body)
    val responseBody = response ?: error("Cannot perform post $apiserverUrl")
    return TokenInfo(
      responseBody["token"].asText(),
      responseBody["id"].asText()
    )
  }

  suspend fun requestUserInfo(
    session: HttpSession,
    baseUrl: URI,
    username: String,
    token: String,
    includeStoppedServers: Boolean = false
  ) {
    // The flag is appended into the path text as a bare query key.
    val include = if (includeStoppedServers) "?include_stopped_servers" else ""
    val endpoint = baseUrl.addPathSegment("hub/api/users/$username" + include)
    val tokenHeaders = listOf("Authorization" to "token $token")
    // The response is only logged; whether the call throws is what callers rely on.
    val response = session.getAsyncObject(endpoint, tokenHeaders)
    thisLogger().info("Performed get user info. Response $response")
  }
}
