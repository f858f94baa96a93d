/*
 * Reads secrets from PasswordSafe under service names built from either a hub URI plus username or
 * a notebook server URI, for moving old stored credentials into newer configs. Hub lookups return
 * an empty string rather than null, while notebook token lookups return null when nothing is
 * stored.
 */
package com.intellij.jupyter.core.jupyter.connections.settings.state.deprecated

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.generateServiceName
import com.intellij.ide.passwordSafe.PasswordSafe
import org.jetbrains.annotations.ApiStatus
import java.net.URI

@ApiStatus.ScheduledForRemoval
@Deprecated("Used for migration old configs to new one")
object DeprecatedJupyterAuthSecretLoader {
  fun getUsernameAndTokenFromSafe(username: String, uri: URI): String? {
    val attributes = getHubCredentialAttributes(username, uri)
    return if (attributes != null) {
      // An empty username, no stored entry, or no password in it all yield "", so this method
      // never returns null despite its type.
      PasswordSafe.instance.get(attributes)?.password?.toString(false) ?: ""
    }
    else {
      ""
    }
  }

  private fun getHubCredentialAttributes(username: String, uri: URI): CredentialAttributes? {
    // Without a username no service name can be formed, so no store lookup is made.
    if (username.isEmpty()) {
      return null
    }
    val serviceName = generateServiceName(
      "JupyterHub $uri token",
      username,
    )
    return CredentialAttributes(serviceName, null, false)
  }

  fun getNotebookToken(uri: URI): String? {
    val credentialsAttributes = getTokenCredentials(uri)
    return PasswordSafe.instance.get(credentialsAttributes)?.password?.toString(false)
  }

  private fun getTokenCredentials(uri: URI): CredentialAttributes {
    // The URI is passed through toASCIIString so the service name matches the ASCII form of the
    // address.
    val serviceName = generateServiceName(
      "Jupyter Password or Token",
      uri.toASCIIString()
    )
    return CredentialAttributes(serviceName, null, false)
  }
}
