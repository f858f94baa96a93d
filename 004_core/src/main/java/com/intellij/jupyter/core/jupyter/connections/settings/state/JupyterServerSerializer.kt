/*
 * Converts Jupyter server configs to and from pretty-printed JSON with Jackson, with one pair of
 * functions for configured servers and one for managed servers. Secrets are never written:
 * configured output leaves out the password and token, and managed output records only whether a
 * password exists. Reading a managed config with that flag set fetches the password through
 * JupyterServerSecretState.
 */
package com.intellij.jupyter.core.jupyter.connections.settings.state

import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterAuthType
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterPythonExecutionMode
import java.net.URI
import java.util.UUID

object JupyterServerSerializer {
  private const val MANAGED_VERSION = 1
  private const val CONFIGURED_VERSION = 1

  // mutual
  private const val VERSION_FIELD = "version"
  private const val START_OPTION = "startOption"
  private const val ID_FIELD = "id"

  // configured
  private const val URL = "url"
  private const val NAME_FIELD = "name"
  private const val IS_LOCAL = "isLocal"
  private const val USE_SYSTEM_PROXY = "useSystemProxy"

  // managed
  private const val ENV_FIELD = "env"
  private const val ARGS_FIELD = "args"
  /**
   * In managed JSON this key holds a boolean flag, not the password text.
   */
  private const val WITH_PASSWORD = "password"

  // Should only be used in configured:
  private const val AUTH_TYPE = "authType"
  private const val HUB_USERNAME = "username"

  fun serializeConfigured(config: JupyterConfiguredServerConfig): String {
    val editorState = jackson.createObjectNode().apply {
      put(VERSION_FIELD, CONFIGURED_VERSION)
      put(ID_FIELD, config.id)
      put(URL, config.uri.toString())
      put(NAME_FIELD, config.name)
      put(AUTH_TYPE, config.authType.id)
      put(IS_LOCAL, config.isLocal)
      put(HUB_USERNAME, config.username)
      put(USE_SYSTEM_PROXY, config.useSystemProxy)
    }

    return editorState.toPrettyString()
  }

  /**
   * Every field falls back to a default when absent, so partial JSON still loads. A missing id
   * gets a fresh random UUID, which will not match secrets saved under any earlier id. The token
   * and password always come back empty and are filled by getUpdateConfiguredSettings.
   */
  fun deserializeConfigured(json: String): JupyterConfiguredServerConfig {
    val root = jackson.readTree(json)
    return JupyterConfiguredServerConfig(
      id = root[ID_FIELD]?.asText() ?: UUID.randomUUID().toString(),
      name = root[NAME_FIELD]?.asText() ?: "Unrecognized",
      authType = root[AUTH_TYPE]?.asText()?.let { JupyterAuthType.getFor(it) } ?: JupyterAuthType.NOTEBOOK,
      isLocal = root[IS_LOCAL]?.asBoolean() ?: false,
      token = "",
      username = root[HUB_USERNAME]?.asText() ?: "",
      uri = root[URL]?.asText()?.let { URI(it) } ?: URI(""),
      useSystemProxy = root[USE_SYSTEM_PROXY]?.asBoolean() ?: false,
      password = ""
    )
  }

  fun serializeManaged(config: JupyterManagedServerConfig): String {
    val editorState = jackson.createObjectNode().apply {
      put(VERSION_FIELD, MANAGED_VERSION)
      put(NAME_FIELD, config.name)
      put(START_OPTION, config.pythonExecutionMode.name)
      put(ID_FIELD, config.id)
      put(ARGS_FIELD, config.argv)
      // A blank password is recorded as false, so deserializeManaged will not look it up in the
      // secret store.
      put(WITH_PASSWORD, config.password.isNotBlank())
      val env = putObject(ENV_FIELD)
      for ((k, v) in config.environmentVariables) {
        env.put(k, v)
      }
    }

    return editorState.toPrettyString()
  }

  fun deserializeManaged(json: String): JupyterManagedServerConfig {
    val root = jackson.readTree(json)
    // An unknown startOption name is caught by runCatching and falls back to AUTO. Environment
    // variables are read back as the text of each property in the env object.
    val config = JupyterManagedServerConfig(
      id = root[ID_FIELD].asText(),
      name = root[NAME_FIELD]?.asText() ?: JupyterManagedServerConfig.CONNECTION_NAME,
      pythonExecutionMode = root[START_OPTION]?.asText()?.let { runCatching { JupyterPythonExecutionMode.valueOf(it) }.getOrNull() } ?: JupyterPythonExecutionMode.AUTO,
      environmentVariables = root[ENV_FIELD].properties().associate { (k, v) -> k to v.asText() },
      argv = root[ARGS_FIELD].asText()
    )

    // A missing flag or a non-boolean value counts as false, and then the config is returned
    // without consulting the secret store.
    return when (root[WITH_PASSWORD]?.asBoolean(false) == true) {
      true -> JupyterServerSecretState.getUpdateManagedSettings(config)
      false -> config
    }
  }
}
