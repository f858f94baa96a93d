/*
 * Keeps the secret parts of Jupyter server configs in the IDE PasswordSafe, apart from the rest of
 * the config. Each server id has two entries, one for the password and one for the token, keyed by
 * service names built from the id. The save functions write these entries, the getUpdate functions
 * read them back into a copy of the config, and removeConfiguredSecret clears both.
 */
package com.intellij.jupyter.core.jupyter.connections.settings.state

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.credentialStore.generateServiceName
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig

/**
 * Wrapper for the [JupyterServerConfig] that defers any secrets (password, token) to the IDE's secret store
 */
object JupyterServerSecretState{

  /**
   * Save the password and token into the secret store
   */
  fun saveConfiguredSettings(config: JupyterConfiguredServerConfig) {
    val notebookPassword = Credentials(null, config.password.toString())
    PasswordSafe.instance.set(getPasswordCredentials(config), notebookPassword)

    val jupyterToken = Credentials(null, config.token)
    PasswordSafe.instance.set(getTokenCredentials(config), jupyterToken)
  }

  /**
   * Managed servers keep only a password, so no token entry is written for them.
   */
  fun saveManagedSettings(config: JupyterManagedServerConfig) {
    val notebookPassword = Credentials(null, config.password.toString())
    PasswordSafe.instance.set(getPasswordCredentials(config), notebookPassword)
  }

  fun getUpdateManagedSettings(config: JupyterManagedServerConfig): JupyterManagedServerConfig {
    // A missing entry gives null here, and orEmpty below turns it into an empty password instead
    // of failing.
    val passwordResult = PasswordSafe.instance.get(getPasswordCredentials(config))?.password
    val password = passwordResult?.toString(false)

    return config.copy(
      password =  password.orEmpty()
    )
  }

  /**
   * Read the password and token from the secret store and return a copy of the [JupyterConfiguredServerConfig] with the secrets set
   */
  fun getUpdateConfiguredSettings(config: JupyterConfiguredServerConfig): JupyterConfiguredServerConfig {
    val tokenResult = PasswordSafe.instance.get(getTokenCredentials(config))?.password
    val token = tokenResult?.toString(true)
    val passwordResult = PasswordSafe.instance.get(getPasswordCredentials(config))?.password
    val password = passwordResult?.toString(true)

    return config.copy(
      token = token.orEmpty(),
      password =  password.orEmpty()
    )
  }

  /**
   * Remove the password and token from the secret store
   */
  fun removeConfiguredSecret(configId: JupyterServerConfig) {
    // Null credentials remove the stored entry, and both entries are cleared even if only one was
    // ever written.
    PasswordSafe.instance.set(getPasswordCredentials(configId), null)
    PasswordSafe.instance.set(getTokenCredentials(configId), null)
  }

  private fun getPasswordCredentials(settings: JupyterServerConfig): CredentialAttributes {
    // For a config with id "abc", this builds a service name from "Jupyter" and "abc password".
    // The token entry differs only in its suffix, so the two entries never collide.
    return CredentialAttributes(generateServiceName("Jupyter", settings.id + " password"))
  }

  private fun getTokenCredentials(settings: JupyterServerConfig): CredentialAttributes {
    return CredentialAttributes(generateServiceName("Jupyter", settings.id + " token"))
  }
}
