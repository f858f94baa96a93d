/*
 * Holds a user-configured Jupyter server entry and turns it into connection parameters.
 * getAuthParams fills blank credential fields from the server URI, then picks the params type by
 * authType, and toConnectionParameters wraps the result with the URI and proxy flag. withAuth and
 * withBaseUri return modified copies, and new creates an entry with a random UUID id and then
 * applies withAuth.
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
import com.intellij.util.getQueryParameters
import java.net.URI
import java.util.UUID

data class JupyterConfiguredServerConfig(
  override val id: String,
  override val name: String,
  val uri: URI,
  val authType: JupyterAuthType = JupyterAuthType.NOTEBOOK,
  val token: String,
  val password: String,
  val username: String,
  val isLocal: Boolean = false,
  val useSystemProxy: Boolean = false,
) : JupyterServerConfig {

  /**
   * Stored values take priority, and a blank or whitespace-only one is read from the URI instead.
   * For example, token "" with a URI ending in ?token=abc yields token "abc". Only HUB uses
   * username and password.
   */
  fun getAuthParams(): JupyterAuthParams {
    val username0 = username.ifBlank { with(JupyterNoteAuthUtils) { uri.getUserFromPath() } ?: "" }
    val password0 = password.ifBlank { uri.getQueryParameters()["password"] ?: "" }
    val token0 = token.ifBlank { uri.getQueryParameters()["token"] ?: "" }
    return when (authType) {
      JupyterAuthType.NOTEBOOK -> JupyterTokenAuthParams(token0)
      JupyterAuthType.HUB -> JupyterHubAuthParams(token0, username0, password0)
      JupyterAuthType.AWS_SAGE_MAKER -> JupyterSagemakerAuthParams()
    }
  }

  fun toConnectionParameters(): JupyterConnectionParameters {
    val httpParams = JupyterHttpParams(uri, getAuthParams(), authority, useSystemProxy)
    return JupyterConnectionParameters(id, httpParams)
  }

  /**
   * Sets authType to match the class of the params. Any params that are not token or hub params
   * throw IllegalStateException through error. Token params leave the stored username and password
   * unchanged.
   */
  fun withAuth(authParams: JupyterAuthParams): JupyterConfiguredServerConfig {
    return when (authParams) {
      is JupyterTokenAuthParams -> {
        copy(authType = JupyterAuthType.NOTEBOOK, token = authParams.token)
      }
      is JupyterHubAuthParams -> {
        copy(
          authType = JupyterAuthType.HUB,
          token = authParams.token,
          password = authParams.password,
          username = authParams.username,
        )
      }
      else -> error("Unknown auth params ${authParams::class.java.name}")
    }
  }

  fun withBaseUri(baseURI: URI): JupyterConfiguredServerConfig {
    return copy(uri = baseURI)
  }

  companion object {

    val CONNECTION_NAME: String = JupyterBundle.message("jupyter.connection.name.configured")

    fun new(url: String = "", name: String = CONNECTION_NAME, authParams: JupyterAuthParams = JupyterTokenAuthParams("")): JupyterConfiguredServerConfig {
      // Starts as NOTEBOOK with blank credentials, which withAuth then overwrites. URI(url) throws
      // URISyntaxException on a malformed url.
      return JupyterConfiguredServerConfig(UUID.randomUUID().toString(), name, URI(url), JupyterAuthType.NOTEBOOK, "", "", "").withAuth(authParams)
    }
  }

}
