/*
 * Converts the two kinds of Jupyter server config to and from pretty-printed JSON strings using
 * the shared jackson mapper. Each serializer writes a version number followed by flat fields. Its
 * matching deserializer reads those fields back by the same keys and substitutes defaults where
 * optional fields are missing. Managed configs store only a flag saying whether a password exists.
 * When that flag is true, deserialization hands the rebuilt config to JupyterServerSecretState and
 * returns that result instead.
 */
package com.intellij.jupyter.core.jupyter.connections.settings.state

import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterAuthType
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import java.net.URI
import java.util.UUID

object JupyterServerSerializer {
  /**
   * Written into the version field of each JSON; neither deserializer here reads it back.
   */
  private const val MANAGED_VERSION = 1
  private const val CONFIGURED_VERSION = 1

  private const val VERSION_FIELD = "version"
  private const val ID_FIELD = "id"
  private const val URL = "url"
  private const val NAME_FIELD = "name"
  private const val IS_LOCAL = "isLocal"
  private const val USE_SYSTEM_PROXY = "useSystemProxy"

  private const val ENV_FIELD = "env"
  private const val ARGS_FIELD = "args"
  /**
   * The key is "password", but it only ever holds a boolean saying whether a password was set.
   */
  private const val WITH_PASSWORD = "password"

  private const val AUTH_TYPE = "authType"

  /**
   * Stored under "username" for every configured server, whatever its auth type.
   */
  private const val HUB_USERNAME = "username"


  /**
   * Serializes the config to JSON.
   * Secure values are ignored (token, password)
   */
  fun serializeConfigured(config: JupyterConfiguredServerConfig): String {
    val json = jackson.createObjectNode()

    json.put(VERSION_FIELD, CONFIGURED_VERSION)
    json.put(ID_FIELD, config.id)
    json.put(URL, config.uri.toString())
    json.put(NAME_FIELD, config.name)
    json.put(AUTH_TYPE, config.authType.id)
    json.put(IS_LOCAL, config.isLocal)

    //store a user name
    json.put(HUB_USERNAME, config.username)
    json.put(USE_SYSTEM_PROXY, config.useSystemProxy)

    return json.toPrettyString()
  }

  fun deserializeConfigured(json: String): JupyterConfiguredServerConfig {
    val data = jackson.readTree(json)
    // The JSON is expected to contain an id.
    val id = data.get(ID_FIELD).asText() ?: UUID.randomUUID().toString()
    val name = data.get(NAME_FIELD)?.asText() ?: "Unrecognized"
    // An absent authType falls back to NOTEBOOK; present values are resolved through
    // JupyterAuthType.getFor.
    val authType = data[AUTH_TYPE]?.asText()?.let { JupyterAuthType.getFor(it) } ?: JupyterAuthType.NOTEBOOK
    val isLocal = data[IS_LOCAL]?.asBoolean() ?: false
    val username = data[HUB_USERNAME]?.asText() ?: ""
    // A missing url yields an empty URI rather than null.
    val uri = data.get(URL)?.asText()?.let { URI(it) } ?: URI("")
    val useSystemProxy = data.get(USE_SYSTEM_PROXY)?.asBoolean() ?: false

    // Secrets are not in the JSON, so blanks fill the two arguments between authType and username.
    return JupyterConfiguredServerConfig(id, name, uri, authType, "", "", username, useSystemProxy, isLocal)
  }

  fun serializeManaged(config: JupyterManagedServerConfig): String {
    val json = jackson.createObjectNode()
    json.put(VERSION_FIELD, MANAGED_VERSION)
    json.put(ID_FIELD, config.id)
    json.put(NAME_FIELD, config.name)
    json.put(ARGS_FIELD, config.argv)
    json.put(WITH_PASSWORD, config.password.isNotBlank())
    // Environment variables go into a nested object, one string entry per variable.
    val env = json.putObject(ENV_FIELD)
    for ((key, value) in config.environmentVariables) {
      env.put(key, value)
    }
    return json.toPrettyString()
  }

  fun deserializeManaged(json: String): JupyterManagedServerConfig {
    val data = jackson.readTree(json)
    // Unlike the configured form, id, env and args have no fallback, so this JSON must contain all
    // three.
    val id = data.get(ID_FIELD).asText()
    val name = data.get(NAME_FIELD)?.asText() ?: JupyterManagedServerConfig.CONNECTION_NAME
    val env = data.get(ENV_FIELD).fields().asSequence().associate { it.key to it.value.asText() }
    val args = data.get(ARGS_FIELD).asText()
    // A missing or non-boolean value counts as no password.
    val withPassword = data.get(WITH_PASSWORD)?.asBoolean(false) ?: false
    val config = JupyterManagedServerConfig(id, name, args, env)
    return if (withPassword) {
      JupyterServerSecretState.getUpdateManagedSettings(config)
    }
    else {
      config
    }
  }
}
