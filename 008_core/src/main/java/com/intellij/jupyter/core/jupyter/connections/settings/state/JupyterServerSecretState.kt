/*
 * Moves server passwords and tokens between server configs and the IDE's PasswordSafe. Each secret
 * is keyed by credential attributes built from the config id plus a "password" or "token" suffix.
 * The save methods write a config's secret values. The getUpdate methods read them back and return
 * copies of the configs with those values filled in, or an empty string when nothing is stored.
 * Removing sets both entries for an id to null.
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
    // The credentials carry no user name, so only the id-based key identifies the stored secret.
    val password = Credentials(null, config.password.toString())
    PasswordSafe.instance.set(config.getPasswordCredentials(), password)
    val token = Credentials(null, config.token)
    PasswordSafe.instance.set(config.getTokenCredentials(), token)
  }

  fun saveManagedSettings(config: JupyterManagedServerConfig) {
    val password = Credentials(null, config.password.toString())
    PasswordSafe.instance.set(config.getPasswordCredentials(), password)
  }

  fun getUpdateManagedSettings(config: JupyterManagedServerConfig): JupyterManagedServerConfig {
    val credentials = PasswordSafe.instance.get(config.getPasswordCredentials())
    return config.copy(password = credentials?.password?.toString(false) ?: "")
  }

  fun getUpdateConfiguredSettings(config: JupyterConfiguredServerConfig): JupyterConfiguredServerConfig {
    val tokenCredentials = PasswordSafe.instance.get(config.getTokenCredentials())
    val passwordCredentials = PasswordSafe.instance.get(config.getPasswordCredentials())
    return config.copy(
      token = tokenCredentials?.password?.toString(true) ?: "",
      password = passwordCredentials?.password?.toString(true) ?: ""
    )
  }

  fun removeConfiguredSecret(configId: JupyterServerConfig) {
    PasswordSafe.instance.set(configId.getPasswordCredentials(), null)
    PasswordSafe.instance.set(configId.getTokenCredentials(), null)
  }

  /**
   * The service name is built from the id alone, so two configs with the same id share the same
   * stored secrets.
   */
  private fun JupyterServerConfig.getPasswordCredentials(): CredentialAttributes = CredentialAttributes(generateServiceName("Jupyter", "$id password"))

  private fun JupyterServerConfig.getTokenCredentials(): CredentialAttributes = CredentialAttributes(generateServiceName("Jupyter", "$id token"))
}
