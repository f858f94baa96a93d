/*
 * Keeps the secret parts of server configs in the IDE password safe, separate from the XML
 * settings. Each config gets entries whose service names are built from its id plus a "password"
 * or "token" suffix, so the secrets follow the id and not the display name. The save methods write
 * the current values. The getUpdate methods read them back and return a copy of the config with
 * those values filled in, using an empty string when nothing is stored.
 */
package com.intellij.jupyter.core.jupyter.connections.settings.state

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.credentialStore.generateServiceName
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig

object JupyterServerSecretState {
  fun saveConfiguredSettings(config: JupyterConfiguredServerConfig) {
    // The user name is null; only the password slot of Credentials carries the secret.
    val passwordCredentials = Credentials(null, config.password.toString())
    PasswordSafe.instance.set(getPasswordCredentials(config), passwordCredentials)

    val tokenCredentials = Credentials(null, config.token)
    PasswordSafe.instance.set(getTokenCredentials(config), tokenCredentials)
  }

  fun saveManagedSettings(config: JupyterManagedServerConfig) {
    val passwordCredentials = Credentials(null, config.password.toString())
    PasswordSafe.instance.set(getPasswordCredentials(config), passwordCredentials)
  }

  /**
   * For a config with id "abc", this reads the entry named from "abc password"; if that entry is
   * absent, the returned copy has an empty password.
   */
  fun getUpdateManagedSettings(config: JupyterManagedServerConfig): JupyterManagedServerConfig {
    val passwordCredentials = PasswordSafe.instance.get(getPasswordCredentials(config))
    val updatedPassword = passwordCredentials?.password?.toString(false) ?: ""

    return config.copy(
      password = updatedPassword
    )
  }

  /**
   * Reads the token and the password separately, so one can be present while the other falls back
   * to an empty string.
   */
  fun getUpdateConfiguredSettings(config: JupyterConfiguredServerConfig): JupyterConfiguredServerConfig {
    val tokenCredentials = PasswordSafe.instance.get(getTokenCredentials(config))
    val updatedToken = tokenCredentials?.password?.toString(true) ?: ""


    val passwordCredentials = PasswordSafe.instance.get(getPasswordCredentials(config))
    val updatedPassword = passwordCredentials?.password?.toString(true) ?: ""


    return config.copy(
      token = updatedToken,
      password = updatedPassword
    )

  }

  /**
   * Accepts either config kind, because both keys come from the id alone; setting null clears the
   * stored entry.
   */
  fun removeConfiguredSecret(configId: JupyterServerConfig) {
    PasswordSafe.instance.set(getPasswordCredentials(configId), null)
    PasswordSafe.instance.set(getTokenCredentials(configId), null)
  }

  /**
   * The key depends only on the id, so a config whose id changes can no longer reach its stored
   * secret.
   */
  private fun getPasswordCredentials(config: JupyterServerConfig): CredentialAttributes {
    return CredentialAttributes(generateServiceName("Jupyter", "${config.id} password"))
  }

  private fun getTokenCredentials(config: JupyterServerConfig): CredentialAttributes {
    return CredentialAttributes(generateServiceName("Jupyter", "${config.id} token"))
  }
}
