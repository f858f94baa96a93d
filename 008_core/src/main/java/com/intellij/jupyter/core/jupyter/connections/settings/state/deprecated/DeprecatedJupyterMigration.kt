/*
 * Moves Jupyter server entries from the older project state into JupyterConnectionSettingsManager,
 * guarded by the manager's migrated flag. loadDeprecatedConfigs walks per-module entries first and
 * then known remote servers. loadConfig turns each ModuleState into a managed config, a configured
 * config or null. A config is added only when no registered config of the same kind matches it
 * once both have their first two copy arguments blanked. Module entries are also bound to their
 * module path, and a failing entry is logged and skipped.
 */
package com.intellij.jupyter.core.jupyter.connections.settings.state.deprecated

import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthParams
import com.intellij.jupyter.core.jupyter.connections.auth.hub.JupyterHubAuthParams
import com.intellij.jupyter.core.jupyter.connections.auth.token.JupyterTokenAuthParams
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.ApiStatus
import java.net.URI

@Deprecated("Used for migration old configs to new one")
@ApiStatus.ScheduledForRemoval
internal class DeprecatedJupyterMigration(val project: Project) {
  fun loadDeprecatedConfigs() {
    // Returns early once setIsMigrated has run, so repeated calls do not re-add configs.
    if (JupyterConnectionSettingsManager.getInstance().isMigrated)
      return

    val state = JupyterDeprecatedState.getInstance(project).curState
    for ((modulePath, module) in state.moduleParameters ?: emptyMap()) {
      checkAndAddConfig(module, modulePath)
    }
    for (server in state.knownRemoteServers ?: emptyList()) {
      checkAndAddConfig(server, null)
    }
    // Reached even when entries failed, because checkAndAddConfig swallows their errors, so the
    // flag is set regardless.
    JupyterConnectionSettingsManager.getInstance().setIsMigrated()
  }


  /**
   * Loads one entry and adds it by kind. A null from loadConfig ends the call quietly, and any
   * Throwable is logged with the entry's URL instead of propagating.
   */
  private fun checkAndAddConfig(moduleState: ModuleState, modulePath: String?) {
    try {
      val config = loadConfig(moduleState) ?: return
      when (config) {
        is JupyterManagedServerConfig -> addIfNotExistsManaged(config, modulePath)
        is JupyterConfiguredServerConfig -> addIfNotExistsConfigured(config, modulePath)
      }
    }
    catch (t: Throwable) {
      logger<DeprecatedJupyterMigration>().error("Cannot add config ${moduleState.urlString}", t)
    }
  }

  /**
   * Registered managed configs with their first two copy arguments set to empty strings, so
   * equality ignores those fields.
   */
  private fun getAlreadyRegisteredManaged(): List<JupyterManagedServerConfig> {
    return JupyterConnectionSettingsManager.getInstance()
      .all
      .filterIsInstance<JupyterManagedServerConfig>()
      .map { it.copy("", "")  }
  }

  private fun getAlreadyRegisteredConfigured(): List<JupyterConfiguredServerConfig> {
    return JupyterConnectionSettingsManager.getInstance()
      .all
      .filterIsInstance<JupyterConfiguredServerConfig>()
      .map { it.copy("", "")  }
  }

  private fun addIfNotExistsManaged(config: JupyterManagedServerConfig, modulePath: String?) {
    val managedServerConfigs = getAlreadyRegisteredManaged()
    // The candidate is blanked the same way, so an entry differing only in those two fields counts
    // as a duplicate.
    if (config.copy("", "") in managedServerConfigs)
      return
    addConfig(config, modulePath)
  }

  private fun addIfNotExistsConfigured(config: JupyterConfiguredServerConfig, modulePath: String?) {
    val configs = getAlreadyRegisteredConfigured()
    if (config.copy("", "") in configs)
      return
    addConfig(config, modulePath)
  }

  private fun addConfig(config: JupyterServerConfig, modulePath: String?) {
    val manager = JupyterConnectionSettingsManager.getInstance()
    manager.addOrUpdateConfig(config)
    // Remote-server entries pass a null path, so they are added with no module binding.
    if (modulePath != null)
      manager.setConfigForModule(project, modulePath, config)
  }

  fun loadConfig(state: ModuleState): JupyterServerConfig? {
    if (state.managed) {
      val envs = state.environmentVariables ?: emptyMap()
      val argv = state.argv
      // Example: argv "notebook --no-browser" with no variables is skipped. A null argv does not
      // equal DEFAULT_ARGV, so such an entry continues and keeps the argv from
      // JupyterManagedServerConfig.new().
      if (argv == DEFAULT_ARGV && envs.isEmpty()) {
        logger<DeprecatedJupyterMigration>().info("Managed config with default params is ignored")
        return null
      }
      return JupyterManagedServerConfig.new().let { it.copy(argv = argv ?: it.argv, environmentVariables = envs) }
    }
    else {
      val authParams = state.authParams ?: emptyMap()
      val uri = try {
        // A missing or blank URL, or one that URI rejects, yields null, and the entry is dropped
        // with an error log.
        state.urlString?.ifBlank { null }?.let { URI(it) }
      }
      catch (t: Throwable) {
        null
      }
      if (uri == null) {
        logger<DeprecatedJupyterMigration>().error("Cannot parse config uri cannot be parsed $this")
        return null
      }
      val params: JupyterAuthParams = when (state.authType) {
        "jupyterhub" -> {
          val username = authParams["username"] ?: ""
          // The username comes from the stored auth params, and a null lookup result becomes an
          // empty password.
          val password = DeprecatedJupyterAuthSecretLoader.getUsernameAndTokenFromSafe(username, uri) ?: ""
          JupyterHubAuthParams("", username, password)
        }
        "notebook" -> {
          val tokenFromSafe = DeprecatedJupyterAuthSecretLoader.getNotebookToken(uri)
          // The stored-secret token is used unless it is null or blank; otherwise the auth-param
          // token is used, and failing both, an empty string.
          val token = tokenFromSafe.takeIf { !it.isNullOrBlank() } ?: authParams["token"].takeIf { !it.isNullOrBlank() }
          JupyterTokenAuthParams(token ?: "")
        }
        else -> {
          logger<DeprecatedJupyterMigration>().error("Cannot parse auth type ${state.authType}, config is ignored")
          JupyterTokenAuthParams("")
        }
      }
      return JupyterConfiguredServerConfig.new(url = "$uri", name = uri.authority, authParams = params)
    }
  }

  companion object {
    // Default notebook argv
    private const val DEFAULT_ARGV = "notebook --no-browser"
  }
}
