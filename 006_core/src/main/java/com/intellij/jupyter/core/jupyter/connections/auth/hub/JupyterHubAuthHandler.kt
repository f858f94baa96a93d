/*
 * Handles JupyterHub authentication for a connection by keeping a username and a hub URL path
 * prefix. It uses them to rewrite URIs into the per-user server path and to persist the username.
 * It builds the credential key under which the token is kept in PasswordSafe. It also wraps HTTP
 * sessions with JupyterHubHttpSessionWrapper, passing itself along. Tokens come either from the
 * safe (getUsernameAndTokenFromSafe) or from a login dialog (getUsernameAndTokenFromUi), which
 * stores the entered token and replaces the shared volatile username. Because the credential key
 * is derived from that username, an empty username means no token can be looked up or stored.
 */
package com.intellij.jupyter.core.jupyter.connections.auth.hub

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.credentialStore.OneTimeString
import com.intellij.credentialStore.generateServiceName
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.JupyterLoginException
import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthHandler
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.http.client.utils.URIBuilder
import org.jetbrains.annotations.VisibleForTesting

private const val AUTH_TYPE = "jupyterhub"

private const val DEFAULT_REDIRECT_LIMIT = 10

private const val AUTHORIZATION = "Authorization"

/**
 * Data-class equality and hashing include the mutable username, so a handler's equality changes
 * once the dialog reassigns it.
 */
data class JupyterHubAuthHandler(@Volatile var username: String, val uriPathPrefix: String) : JupyterAuthHandler {

  @Volatile
  override var disabled = false

  override val type: String
    get() = "jupyterhub"

  override fun shareableUrl(uri: URI): URI {
    // An empty username becomes the placeholder segment "-", e.g. prefix "/jh" and path "/tree"
    // give "/jh/user/-/tree".
    val username: String = username.takeIf { it.isNotEmpty() } ?: "-"
    return userPrefix(uri, username)
  }

  override fun save(): Map<String, String> {
    // Only a non-empty username is saved, and JupyterHubAuthHandlerFactory reads the "username"
    // key back, defaulting to an empty string.
    return username.takeIf { it.isNotEmpty() }?.let {
      mapOf("username" to it)
    } ?: emptyMap()
  }

  override fun httpSessionWrapper(connectionParameters: JupyterConnectionParameters, originalHttpSession: HttpSession): HttpSession {
    return JupyterHubHttpSessionWrapper(originalHttpSession, connectionParameters, this)
  }

  internal suspend fun getUsernameAndTokenFromUi(
    connectionParameters: JupyterConnectionParameters,
    mayInteractUI: Boolean,
    wasWrongUsernameOrToken: Boolean
  ): Pair<String, OneTimeString> {
    val userAndToken = if (mayInteractUI) {
      logger<JupyterHubAuthHandler>().debug { "Asking a token for JupyterHub ${connectionParameters.location} via UI" }
      // The dialog runs on the UI thread with ModalityState.any(), so it can be shown even while
      // another modal dialog is open.
      withContext(Dispatchers.Main + ModalityState.any().asContextElement()) {
        JupyterHubAuthUserInteraction.instance.hubLoginDialog(null, connectionParameters, wasWrongUsernameOrToken)?.let {
          // The username must be assigned before getCredentialAttributes is called, because that
          // method derives the key from it and returns null for an empty name.
          username = it.user
          // The third argument is memoryOnly, so when "remember" is unchecked the token is kept
          // only for the session and is not written to disk.
          PasswordSafe.instance.set(
            getCredentialAttributes(connectionParameters.location)!!,
            Credentials(null as String?, it.token), !it.remember
          )
          it.user to it.token
        }
      }
    }
    else {
      null
    } ?: run {
      logger<JupyterHubAuthHandler>().debug {
        if (mayInteractUI) {
          "The user refused to provide a token for connecting to JupyterHub ${connectionParameters.location}"
        }
        else "There's no stored token for JupyterHub ${connectionParameters.location}"
      }
      throw JupyterLoginException(connectionParameters.location, true)
    }
    return userAndToken
  }

  internal fun getUsernameAndTokenFromSafe(location: JupyterConnectionParameters.Location): Pair<String, OneTimeString>? {
    // Returns null on an empty username, missing attributes, no stored credentials, or credentials
    // without a password.
    val username = username.takeIf { it.isNotEmpty() } ?: return null
    val credentials = PasswordSafe.instance.get(getCredentialAttributes(location) ?: return null) ?: return null
    return username to (credentials.password ?: return null)
  }

  fun getCredentialAttributes(location: JupyterConnectionParameters.Location, isPasswordMemoryOnly: Boolean = false): CredentialAttributes? {
    val username: String = username.takeIf { it.isNotEmpty() } ?: return null
    // The service name combines the hub URI and the username, so different users on the same hub
    // get separate safe entries.
    return CredentialAttributes(generateServiceName("JupyterHub ${JupyterHubAuthHandler.uriOfJupyterHub(location)} token", username), isPasswordMemoryOnly = isPasswordMemoryOnly)
  }

  /**
   * Rewrites the path of [uri] so that it lies under `<uriPathPrefix>/user/<username>`,
   * leaving the hub API path and already prefixed paths intact.
   */
  @VisibleForTesting
  fun userPrefix(uri: URI, username: String): URI {
    // Empty segments are dropped, so leading, trailing and doubled slashes do not affect the
    // comparisons below.
    val pathSegments = uri.path.split('/').filterNot { it.isEmpty() }
    val userSegments = listOf("user", username)
    val jupyterHubPrefixSegments = uriPathPrefix.split('/').filterNot { it.isEmpty() }
    // With prefix "/jh" and user "bob": "/jh/hub/api" is kept, "/hub/api" becomes "/jh/hub/api",
    // "/jh/user/bob/x" is kept, "/user/bob/x" becomes "/jh/user/bob/x", "/jh/tree" becomes
    // "/jh/user/bob/tree", and "/tree" becomes "/jh/user/bob/tree".
    val newPathSegments =
      if (pathSegments == jupyterHubPrefixSegments + listOf("hub", "api")) pathSegments
      else if (pathSegments == listOf("hub", "api")) jupyterHubPrefixSegments + pathSegments
      else if (startsWith(pathSegments, jupyterHubPrefixSegments + userSegments)) pathSegments
      else if (startsWith(pathSegments, userSegments)) jupyterHubPrefixSegments + pathSegments
      else if (startsWith(pathSegments, jupyterHubPrefixSegments)) (jupyterHubPrefixSegments + userSegments +
                                                                    pathSegments.slice(jupyterHubPrefixSegments.size..<pathSegments.size))
      else jupyterHubPrefixSegments + userSegments + pathSegments
    // Query and fragment are carried over by URIBuilder, and an empty segment list yields the path
    // "/".
    return URIBuilder(uri).setPath(newPathSegments.joinToString(prefix = "/", separator = "/")).build()
  }

  companion object {
    @JvmStatic
    private fun <T> startsWith(list: List<T>, prefix: List<T>): Boolean =
      prefix.size <= list.size && prefix == list.subList(0, prefix.size)

    @JvmStatic
    internal fun uriOfJupyterHub(location: JupyterConnectionParameters.Location): URI {
      return when (location) {
        is JupyterConnectionParameters.Location.Direct -> location.uri
        is JupyterConnectionParameters.Location.Tunneled -> {
          // A tunneled location is logged as an error, but its URI is still returned so key
          // generation continues.
          logger<JupyterHubAuthHandler>().error("Unexpected location for JupyterHub: $location")
          location.uri
        }
      }
    }
  }
}
