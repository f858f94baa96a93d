/*
 * Imports Jupyter server configs from the deprecated per-project state into
 * JupyterConnectionSettingsManager, once per settings instance. loadDeprecatedConfigs stops early
 * if the settings are already marked migrated. Otherwise it walks the module-bound entries and
 * then the known remote servers. Each entry is converted by loadConfig and dropped if an equal
 * config, ignoring id and name, is already registered. The rest are added, and bound to their
 * module when a module name exists. A failure on one entry is logged and does not stop the others.
 * The migrated flag is set at the end.
 */
package com.intellij.jupyter.core.jupyter.connections.settings.state.deprecated

import com.intellij.jupyter.core.jupyter.connections.auth.hub.JupyterHubAuthParams
import com.intellij.jupyter.core.jupyter.connections.auth.token.JupyterTokenAuthParams
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.ApiStatus
import java.net.URI

/**
 * Used for migration old configs to new one.
 */
@Deprecated("Used for migration old configs to new one")
@ApiStatus.ScheduledForRemoval
class DeprecatedJupyterMigration(val project: Project) {

  fun loadDeprecatedConfigs() {
    val settings = JupyterConnectionSettingsManager.getInstance()
    // Guards against repeating the import, which could re-add configs the user has since removed.
    if (settings.isMigrated) return
    val moduleStateState = JupyterDeprecatedState.getInstance(project).curState
    moduleStateState.moduleParameters?.forEach { (moduleName, moduleState) ->
      checkAndAddConfig(moduleState, moduleName)
    }
    moduleStateState.knownRemoteServers?.forEach { moduleState ->
      checkAndAddConfig(moduleState, null)
    }
    // Reached even when entries failed, because checkAndAddConfig catches their exceptions, so
    // failed entries are not retried.
    settings.setIsMigrated()

  }

  /**
   * Any exception from conversion or registration is logged at error level. The returned Result is
   * not used by loadDeprecatedConfigs.
   */
  private fun checkAndAddConfig(moduleState: ModuleState, moduleName: String?): Result<Unit> =
    runCatching {
      val config = loadConfig(moduleState)
      if (config != null) {
        when (config) {
          is JupyterManagedServerConfig -> addIfNotExistsManaged(config, moduleName)
          is JupyterConfiguredServerConfig -> addIfNotExistsConfigured(config, moduleName)
        }
      }
    }.onFailure {
      val error = "Cannot add config ${moduleState.urlString}"
      Logger.getInstance(DeprecatedJupyterMigration::class.java).error(error, it)
    }

  private fun getAlreadyRegisteredManaged(): List<JupyterManagedServerConfig> {
    val registeredConfigs = JupyterConnectionSettingsManager.getInstance().getAll()
    // Blanking id and name lets the containment checks below compare only the remaining
    // properties.
    return registeredConfigs.filterIsInstance<JupyterManagedServerConfig>().map { it.copy(id = "", name = "") }
  }

  private fun getAlreadyRegisteredConfigured(): List<JupyterConfiguredServerConfig> {
    val registeredConfigs = JupyterConnectionSettingsManager.getInstance().getAll()
    return registeredConfigs.filterIsInstance<JupyterConfiguredServerConfig>().map {
      it.copy(id = "", name = "")
    }
  }

  /**
   * Adds a new config, if a same config doesn't exist [all except id/name]
   * if a config is new and a module name is specified, the config will be set to the module
   * on related checks @see checkAndAddConfig
   */
  private fun addIfNotExistsManaged(config: JupyterManagedServerConfig, modulePath: String?) {
    val managedServerConfigs = getAlreadyRegisteredManaged()
    // The candidate is blanked the same way, so a legacy entry differing only in id or name counts
    // as a duplicate.
    if (config.copy(id = "", name = "") in managedServerConfigs) {
      return
    }
    addConfig(config, modulePath)

  }

  /**
   * Adds a new config, if a same config doesn't exist [all except id/name]
   * if a config is new and a module name is specified, the config will be set to the module
   * on related checks @see checkAndAddConfig
   */
  private fun addIfNotExistsConfigured(config: JupyterConfiguredServerConfig, modulePath: String?) {
    val configs = getAlreadyRegisteredConfigured()
    val configToCheck = config.copy(id = "", name = "")
    if (configToCheck in configs) {
      return
    }
    addConfig(config, modulePath)
  }

  private fun addConfig(config: JupyterServerConfig, modulePath: String?) {
    val settings = JupyterConnectionSettingsManager.getInstance()
    settings.addOrUpdateConfig(config)
    // Only module-bound entries get a module binding; known remote servers pass null.
    modulePath?.let {
      settings.setConfigForModule(project, it, config)
    }
  }

  fun loadConfig(state: ModuleState): JupyterServerConfig? {
    val typeFromState = state.authType
    val isManagedFromState = state.managed
    return if (isManagedFromState) {
      val envFromState = state.environmentVariables ?: mapOf()
      val args = state.argv

      // For example, argv "notebook --no-browser" with no environment variables returns null, so
      // no managed config is added.
      if (args == DEFAULT_ARGV && envFromState.isEmpty()) {
        thisLogger().info("Managed config with default params is ignored")
        return null
      }

      // The legacy argv and environment are carried over; a missing argv keeps the new default.
      JupyterManagedServerConfig.new().let { it.copy(argv = args ?: it.argv, environmentVariables = envFromState) }
    }
    else {
      val params = state.authParams ?: mapOf()

      // A null, blank or unparsable URL gives null, because runCatching swallows the URI syntax
      // exception.
      val uri = runCatching { state.urlString?.let { if (it.isBlank()) null else URI(it) } }.getOrNull()
      if (uri == null) {
        thisLogger().error("Cannot parse config uri cannot be parsed $this")
        return null
      }

      val auth = if (typeFromState == "jupyterhub") {
        val username: String = params["username"] ?: ""
        // The hub token is looked up by username and URI, and becomes empty when none is found.
        val token = DeprecatedJupyterAuthSecretLoader.getUsernameAndTokenFromSafe(username, uri) ?: ""
        JupyterHubAuthParams("", username, token)
      }
      else if (typeFromState == "notebook") {
        // The secret store takes priority. The legacy plain "token" parameter is used only when
        // the store has nothing non-blank, and an empty token otherwise.
        val tokenFromSafe = DeprecatedJupyterAuthSecretLoader.getNotebookToken(uri)?.takeIf { it.isNotBlank() }
        val token = tokenFromSafe ?: params["token"].takeIf { it?.isNotBlank() ?: false }
        JupyterTokenAuthParams(token ?: "")
      }
      else {
        // An unrecognized type is logged but still produces a config, with an empty token.
        thisLogger().error("Cannot parse auth type $typeFromState, config is ignored")
        JupyterTokenAuthParams("")
      }

      // strip characters that are not allowed in file names
      JupyterConfiguredServerConfig.new(uri.toString(), uri.authority.replace(Regex("[<>:\"/\\|?&*]"), ""), auth)
    }
  }

  companion object {
    /**
     * Matched against a legacy managed argv to recognize a default entry that need not be
     * migrated.
     */
    private const val DEFAULT_ARGV = "notebook --no-browser"
  }
}
