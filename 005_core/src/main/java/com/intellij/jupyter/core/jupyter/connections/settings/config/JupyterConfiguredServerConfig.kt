/*
 * Holds a user-configured Jupyter server connection as an immutable value and turns it into
 * runtime connection parameters. Credentials come from the explicit fields, falling back to values
 * taken from the URI, and authType chooses which auth params class is built. withAuth goes the
 * other way, copying auth params back into fields, and the factory relies on it to build fresh
 * configs with a random id.
 */
package com.intellij.jupyter.core.jupyter.connections.settings.config

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthParams
import com.intellij.jupyter.core.jupyter.connections.auth.hub.JupyterHubAuthParams
import com.intellij.jupyter.core.jupyter.connections.auth.sagemaker.JupyterSagemakerAuthParams
import com.intellij.jupyter.core.jupyter.connections.auth.token.JupyterTokenAuthParams
import com.intellij.jupyter.core.jupyter.connections.auth.utils.JupyterNoteAuthUtils
import com.intellij.jupyter.core.jupyter.connections.runtime.JupyterHttpParams
import com.intellij.openapi.util.NlsSafe
import com.intellij.util.getQueryParameters

import java.net.URI
import java.util.UUID

data class JupyterConfiguredServerConfig(override val id: String,
                                         @NlsSafe override val name: String,
                                         val uri: URI,
                                         val authType: JupyterAuthType = JupyterAuthType.NOTEBOOK,
                                         val token: String,
                                         val password: String,
                                         val username: String,
                                         val useSystemProxy: Boolean,
                                         val isLocal: Boolean = false) : JupyterServerConfig {
  fun withBaseUri(baseURI: URI): JupyterConfiguredServerConfig = copy(uri = baseURI)

  val authParams: JupyterAuthParams
    get() {
      // A blank field counts as unset: token "  " with a URI ending in ?token=abc gives "abc", and
      // with neither source the empty string is used.
      val usernameOrNull = username.takeIf { it.isNotBlank() } ?: JupyterNoteAuthUtils.getUserFromPath(uri) ?: ""
      val passwordOrNull = password.takeIf { it.isNotBlank() } ?: uri.queryParameters["password"] ?: ""
      val tokenOrNull = token.takeIf { it.isNotBlank() } ?: uri.queryParameters["token"] ?: ""

      // Only HUB uses the username and password; AWS_SAGE_MAKER ignores all three credentials.
      return when (authType) {
        JupyterAuthType.NOTEBOOK -> JupyterTokenAuthParams(tokenOrNull)
        JupyterAuthType.HUB -> JupyterHubAuthParams(tokenOrNull, usernameOrNull, passwordOrNull)
        JupyterAuthType.AWS_SAGE_MAKER -> JupyterSagemakerAuthParams()
      }
    }

  /**
   * authParams is recomputed on each call, so the URI fallbacks apply here too.
   */
  fun toConnectionParameters(): JupyterConnectionParameters {
    return JupyterConnectionParameters(
      id,
      JupyterHttpParams(uri, authParams, authority = authority, useSystemProxy = useSystemProxy),
    )
  }

  /**
   * Fields the given type does not carry keep their old values, e.g. token params leave password
   * and username as they were; any other JupyterAuthParams subtype throws IllegalStateException.
   */
  fun withAuth(authParams: JupyterAuthParams): JupyterConfiguredServerConfig {
    return when (authParams) {
      is JupyterTokenAuthParams -> copy(authType = JupyterAuthType.NOTEBOOK, token = authParams.token)
      is JupyterHubAuthParams -> copy(
        authType = JupyterAuthType.HUB,
        token = authParams.token,
        password = authParams.password,
        username = authParams.username
      )
      is JupyterSagemakerAuthParams -> copy(authType = JupyterAuthType.AWS_SAGE_MAKER)
      else -> error("Unknown auth params ${authParams.javaClass.name}")
    }
  }

  public companion object {
    fun new(
      url: String = "",
      name: String = JupyterConfiguredServerConfig.CONNECTION_NAME,
      authParams: JupyterAuthParams = JupyterTokenAuthParams("")
    ): JupyterConfiguredServerConfig  {
      // Starts blank with NOTEBOOK, then withAuth applies authParams; URI(url) throws
      // URISyntaxException for malformed input.
      return JupyterConfiguredServerConfig(
        UUID.randomUUID().toString(),
        name,
        URI(url),
        JupyterAuthType.NOTEBOOK,
        "",
        "",
        "",
        false
      ).withAuth(authParams)
    }

    @Suppress("HardCodedStringLiteral")
    val CONNECTION_NAME: String = JupyterBundle.message("jupyter.connection.name.configured")
  }
}
