/*
 * Converts server configs to and from pretty-printed JSON strings using the shared jackson mapper.
 * Every written object carries a version field, which neither reader looks at. For configured
 * servers, connection fields are stored but secrets are not, and the reader fills any missing
 * optional fields with defaults. For managed servers, the name, argument string and environment
 * map are stored, plus only a flag saying whether a password exists. When that flag is true,
 * reading calls JupyterServerSecretState to fetch the password from the credential store.
 */
package com.intellij.jupyter.core.jupyter.connections.settings.state

import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterAuthType
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import java.net.URI
import java.util.UUID
import kotlin.sequences.asSequence

object JupyterServerSerializer {
  private const val MANAGED_VERSION = 1
  private const val CONFIGURED_VERSION = 1

  private const val VERSION_FIELD = "version"
  private const val ID_FIELD = "id"
  private const val URL = "url"
  private const val NAME_FIELD = "name"
  private const val IS_LOCAL = "isLocal"
  private const val ENV_FIELD = "env"
  private const val ARGS_FIELD = "args"
  private const val WITH_PASSWORD = "password"
  private const val AUTH_TYPE = "authType"
  private const val HUB_USERNAME = "username"
  private const val USE_SYSTEM_PROXY = "useSystemProxy"

  fun serializeConfigured(config: JupyterConfiguredServerConfig): String {
    val json = jackson.createObjectNode()
    json.put(VERSION_FIELD, CONFIGURED_VERSION)
    json.put(ID_FIELD, config.id)
    json.put(URL, config.uri.toString())
    json.put(NAME_FIELD, config.name)
    json.put(AUTH_TYPE, config.authType.id)
    json.put(IS_LOCAL, config.isLocal)
    json.put(HUB_USERNAME, config.username)
    json.put(USE_SYSTEM_PROXY, config.useSystemProxy)

    return json.toPrettyString()
  }

  fun deserializeConfigured(json: String): JupyterConfiguredServerConfig {
    val readTree = jackson.readTree(json)
    val id = readTree.get(ID_FIELD).asText() ?: UUID.randomUUID().toString()
    val name = readTree.get(NAME_FIELD)?.asText() ?: "Unrecognized"
    // If the auth type is missing from the JSON, or JupyterAuthType.getFor returns null, it falls
    // back to NOTEBOOK.
    val authType = readTree.get(AUTH_TYPE)?.asText()?.let { JupyterAuthType.getFor(it) } ?: JupyterAuthType.NOTEBOOK
    val isLocal = readTree.get(IS_LOCAL)?.asBoolean() ?: false
    val username = readTree.get(HUB_USERNAME)?.asText() ?: ""
    val useSystemProxy = readTree.get(USE_SYSTEM_PROXY)?.asBoolean() ?: false
    // A missing url becomes an empty URI rather than null.
    val uri = readTree.get(URL)?.asText()?.let { URI(it) } ?: URI("")

    // Token and password are left empty here. JupyterServerSecretState.getUpdateConfiguredSettings
    // is the method that fills them from the credential store.
    return JupyterConfiguredServerConfig(id, name, uri, authType, "", "", username, isLocal, useSystemProxy)
  }

  fun serializeManaged(config: JupyterManagedServerConfig): String {
    val json = jackson.createObjectNode()
    json.put(VERSION_FIELD, MANAGED_VERSION)
    json.put(ID_FIELD, config.id)
    json.put(NAME_FIELD, config.name)
    json.put(ARGS_FIELD, config.argv)
    // Only a boolean is written: true when the password has non-whitespace text. For example, "  "
    // writes false. This keeps the secret itself out of the settings file.
    json.put(WITH_PASSWORD, !config.password.isBlank())
    val environmentVariablesJson = json.putObject(ENV_FIELD)
    // Environment variables go into a nested object, with one string property per variable.
    config.environmentVariables.forEach { (key, value) -> environmentVariablesJson.put(key, value) }

    return json.toPrettyString()
  }

  fun deserializeManaged(json: String): JupyterManagedServerConfig {
    val readTree = jackson.readTree(json)
    val id = readTree.get(ID_FIELD).asText()
    val name = readTree.get(NAME_FIELD).asText()
    // Reads that nested object back into a map, taking each value with asText.
    val env = readTree.get(ENV_FIELD).fields().asSequence().associate { it.key to it.value.asText() }
    val args = readTree.get(ARGS_FIELD).asText()
    // A missing password field reads as false, so the credential lookup is skipped.
    val withPassword = readTree.get(WITH_PASSWORD)?.asBoolean(false) ?: false
    val config = JupyterManagedServerConfig(
      id = id,
      name = name,
      argv = args,
      environmentVariables = env
    )
    // When the flag is set, a copy is returned with its password loaded from the credential store.
    // The password is an empty string if nothing is stored.
    return if (withPassword) JupyterServerSecretState.getUpdateManagedSettings(config) else config
  }
}
