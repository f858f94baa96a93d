/*
 * Authenticates against Jupyter Notebook servers with an optional token or a password: the handler
 * holds the token, puts it in shareable URLs and saved state, and wraps HTTP sessions so requests
 * can carry it. authLoop picks a secret from PasswordSafe, then the handler's token, then a dialog
 * through askLogin, and passes it to JupyterNoteAuthUtils for login. askLogin runs the dialog on
 * the EDT and hands a remembered answer to rememberPasswordOrToken. That method either replaces
 * the token or writes to PasswordSafe under a key from getCredentialsAttributes.
 */
package com.intellij.jupyter.core.jupyter.connections.auth.notebook

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.credentialStore.OneTimeString
import com.intellij.credentialStore.generateServiceName
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.jupyter.core.jupyter.ConcurrentRequestJoiner
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.JupyterLoginException
import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthHandler
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.http.client.utils.URIBuilder
import org.apache.http.message.BasicNameValuePair
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean

class JupyterNotebookAuthHandler(token: String?) : JupyterAuthHandler {

  @Volatile var token: String? = token
    private set
  @Volatile override var disabled = false
  /**
   * askLogin runs its dialog through this, keyed by the server location.
   */
  private val askLoginConcurrentRequestJoiner = ConcurrentRequestJoiner<JupyterConnectionParameters.Location, OneTimeString?>()

  /**
   * Whether a login through this handler has ever succeeded.
   */
  internal val hasEverSuccessfullyAuthenticated = AtomicBoolean(false)

  override val type: String get() = AUTH_TYPE

  /**
   * setParameters replaces the whole query, so a query x=1 with token abc becomes token=abc, and
   * with a null token every parameter is dropped.
   */
  override fun shareableUrl(uri: URI): URI =
    URIBuilder(uri).setParameters(listOfNotNull(token?.let { BasicNameValuePair("token", it) })).build()

  /**
   * With no token, nothing is saved.
   */
  override fun save(): Map<String, String> = token?.let { mapOf("token" to it) } ?: emptyMap()

  override fun httpSessionWrapper(connectionParameters: JupyterConnectionParameters, originalHttpSession: HttpSession): HttpSession =
    HttpSessionWrapper(originalHttpSession, this, connectionParameters)

  /**
   * Only the token counts, so disabled and the login state do not affect equality or hashCode.
   */
  override fun equals(other: Any?) = other is JupyterNotebookAuthHandler && token == other.token

  override fun hashCode() = token?.hashCode() ?: 0

  override fun toString() = "JupyterNotebookAuthHandler(token=$token)"

  /**
   * Returns a copy of the request with the token removed from the URI query
   * and the Authorization header replaced by the token stored in this handler, if any.
   */
  internal fun repairToken(request: HttpSession.Request): HttpSession.Request =
    request.copy(
      uri = with(JupyterNoteAuthUtils) { request.uri.removeTokenFromQuery() },
      headers = request.headers.filter { it.first != "Authorization" }.toMutableList<Pair<String, String>>().apply {
        // Every Authorization header from the caller was filtered out above, so the request
        // carries at most one, built from the current token, or none when the token is null.
        token?.let { add("Authorization" to "Token $it") }
      }
    )

  /**
   * Tries to log into the Jupyter Notebook server using, in order:
   * - password or token from PasswordSafe (first attempt only)
   * - token of this handler (first attempt only)
   * - password or token asked via a dialog, if [mayInteractUI]
   * Throws the last [JupyterLoginException] if no attempt succeeds.
   */
  internal suspend fun authLoop(connectionParameters: JupyterConnectionParameters,
                                redirectingSession: HttpSession,
                                mayInteractUI: Boolean) {
    val uri = JupyterNoteAuthUtils.uriOfUnmanagedNotebookServer(connectionParameters.location)
    // Thrown as-is when no secret is available on the first pass, before any login has failed.
    var loginError = JupyterLoginException(uri.toASCIIString(), true)
    // With UI allowed there are three attempts, but only the first can use stored credentials or
    // the token. Later attempts rely on the dialog alone; without UI there is one attempt and no
    // dialog.
    val maxAttemps = if (mayInteractUI) 3 else 1

    val logger = logger<JupyterNotebookAuthHandler>()

    for (i in 0 until maxAttemps) {
      // The elvis chain sets the priority: at i=1 with UI, the first two sources are skipped and
      // only askLogin can supply a value.
      val passwordOrToken: OneTimeString? =
        connectionParameters.takeIf { i == 0 }?.let { getRememberedPassword(it) }?.also {
          logger.debug("Logging into $uri using password or token from password storage.")
        }
        ?: token?.takeIf { i == 0 }?.let { OneTimeString(it) }?.also {
          logger.debug("Logging into $uri using token from application state.")
        }
        ?: connectionParameters.takeIf { mayInteractUI }?.let { askLogin(it) }?.also {
          logger.debug("Logging into $uri using password or token provided via dialog window.")
        }
      // Null means nothing was stored and the dialog was refused or not allowed; throwing
      // loginError then reports the previous failed login, if there was one.
      if (passwordOrToken == null) {
        logger.debug("User refused to provide token or password for connecting to $uri")
        throw loginError
      }
      try {
        JupyterNoteAuthUtils.logInToJupyterServer(redirectingSession, uri, passwordOrToken)
        return
      }
      catch (e: JupyterLoginException) {
        // The failure is kept and the loop moves on, so the caller gets the last error once
        // attempts run out.
        loginError = e
      }
    }
    throw loginError
  }

  internal suspend fun askLogin(connectionParameters: JupyterConnectionParameters): OneTimeString? =
    askLoginConcurrentRequestJoiner(connectionParameters.location) {
      // ModalityState.any() lets the dialog run even while another modal dialog is showing.
      withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
        JupyterNotebookAuthUserInteraction.getInstance().notebookLoginDialog(connectionParameters.location)?.let { (passwordOrToken, remember) ->
          if (remember) {
            // The secret is stored only when the user chose to remember it; otherwise it is used
            // once.
            rememberPasswordOrToken(connectionParameters, passwordOrToken)
          }
          passwordOrToken
        }
      }
    }

  internal fun rememberPasswordOrToken(connectionParameters: JupyterConnectionParameters, passwordOrToken: OneTimeString) {
    // When the handler already has a token, the new value replaces it and reaches saved state
    // through save. Otherwise it goes into PasswordSafe.
    if (token != null) {
      token = passwordOrToken.toString()
    }
    else {
      val credentialAttributes = getCredentialsAttributes(connectionParameters)
      // The user name is fixed; getRememberedPassword reads back only the password.
      val credentials = Credentials("jupyter", passwordOrToken)
      PasswordSafe.instance.set(credentialAttributes, credentials)
    }
  }

  private fun getRememberedPassword(connectionParameters: JupyterConnectionParameters): OneTimeString? {
    val credentialsAttributes = getCredentialsAttributes(connectionParameters)
    return PasswordSafe.instance.get(credentialsAttributes)?.password
  }

  companion object {
    const val AUTH_TYPE = "notebook"

    fun getCredentialsAttributes(connectionParameters: JupyterConnectionParameters): CredentialAttributes {
      // All managed servers share one key, while each unmanaged server gets its own entry keyed by
      // its ASCII URI.
      val key = when (connectionParameters.ownership) {
        is JupyterConnectionParameters.Ownership.Managed -> "Managed Jupyter Server"
        is JupyterConnectionParameters.Ownership.Unmanaged -> {
          JupyterNoteAuthUtils.uriOfUnmanagedNotebookServer(connectionParameters.location).toASCIIString()
        }
      }
      val serviceName = generateServiceName("Jupyter Password or Token", key)
      return CredentialAttributes(serviceName, null, false)
    }
  }
}
