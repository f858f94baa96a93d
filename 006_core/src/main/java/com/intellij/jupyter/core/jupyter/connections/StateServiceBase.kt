/*
 * Holds per-module Jupyter connection settings and known remote servers in memory and converts
 * them to and from a persisted state object. loadState turns each saved ModuleState into a
 * settings object and caches the raw managed-server state by module name. For managed entries the
 * settings kind comes from ManagedServerKind; for remote entries it comes from the auth type.
 * getState goes the other way, merging each settings object with that cached raw state. Replacing
 * the remote-server map publishes a change on the message bus.
 */
package com.intellij.jupyter.core.jupyter.connections

import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthHandler
import com.intellij.jupyter.core.jupyter.connections.auth.notebook.JupyterNotebookAuthHandler
import com.intellij.jupyter.core.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.ExtendedManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.LegacyManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.RunConfigurationManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.server.ManagedServerKind
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.module.Module
import com.intellij.util.SmartFMap
import com.intellij.util.containers.ContainerUtil
import java.net.URI
import java.util.concurrent.ConcurrentMap

sealed class StateServiceBase : PersistentStateComponent<JupyterConnectionParametersState>, Disposable {


  /**
   * Keyed by Module rather than by name, and never read by getState, so these settings are not
   * saved.
   */
  @Volatile
  var nonPersistentModuleParameters: SmartFMap<Module, JupyterModuleConnectionSettings> = SmartFMap.emptyMap()

  /**
   * Keyed by module name, and these keys double as keys into legacySettingsCache. Each update
   * replaces the whole map, and the volatile field lets readers see the new map.
   */
  @Volatile
  var moduleParameters: SmartFMap<String, JupyterModuleConnectionSettings> = SmartFMap.emptyMap()

  /**
   * Keyed by URI authority. loadState fills it from the saved known-server list and from every
   * module configured with a remote server.
   */
  @Volatile
  var knownRemoteServersByAuthority: SmartFMap<String, ConfiguredServerJupyterModuleConnectionSettings> = SmartFMap.emptyMap()
    set(newValue) {
      val oldValue = field
      field = newValue
      // Listeners are notified only when the new map differs from the old one, so reassigning an
      // equal map publishes nothing.
      if (oldValue != newValue) {
        ApplicationManager.getApplication().messageBus.syncPublisher(JupyterConnectionParametersSettings.REMOTE_SERVERS_TOPIC).changed(oldValue, newValue)
      }
    }

  // Raw managed-server state per module, so fields the current settings kind doesn't hold are kept on save
  private val legacySettingsCache: ConcurrentMap<String, ModuleState> = ContainerUtil.createConcurrentWeakMap()

  override fun dispose() {

  }

  /**
   * Empty module and server collections are written as null rather than as empty containers.
   */
  override fun getState(): JupyterConnectionParametersState {
    val moduleParameters =
      moduleParameters.mapValuesTo(mutableMapOf()) { (module, settings) ->
        when (settings) {
          is LegacyManagedServerJupyterModuleConnectionSettings ->
            ModuleState(managed = true,
                        argv = legacySettingsCache[module]?.argv,
                        environmentVariables = legacySettingsCache[module]?.environmentVariables,
                        port = settings.port,
                        sdkHomePath = settings.sdkHomePath,
                        runConfigurationId = legacySettingsCache[module]?.runConfigurationId,
                        sdkName = legacySettingsCache[module]?.sdkName)
          is RunConfigurationManagedServerJupyterModuleConnectionSettings ->
            ModuleState(managed = true,
                        argv = legacySettingsCache[module]?.argv,
                        environmentVariables = legacySettingsCache[module]?.environmentVariables,
                        port = legacySettingsCache[module]?.port,
                        sdkHomePath = legacySettingsCache[module]?.sdkHomePath,
                        runConfigurationId = settings.settingsId,
                        sdkName = legacySettingsCache[module]?.sdkName)
          is ExtendedManagedServerJupyterModuleConnectionSettings ->
            with(legacySettingsCache[module]) {
              // If the cached raw state still loads to equal settings, it is saved unchanged. For
              // example, cached argv null with port 8888 loads as "notebook --no-browser
              // --port=8888"; if the user kept that, the saved state stays argv null and port
              // 8888.
              if (this != null && loadExtendedManagedServerSettings(this) == settings) {
                this
              }
              else {
                // An empty argv or the bare default "notebook --no-browser" is stored as null, so
                // the next load regenerates the default from the port.
                ModuleState(managed = true,
                            argv = settings.argv.takeIf { it.isNotEmpty() && it != "notebook --no-browser" },
                            environmentVariables = settings.environmentVariables.takeIf { it.isNotEmpty() },
                            port = legacySettingsCache[module]?.port,
                            sdkHomePath = legacySettingsCache[module]?.sdkHomePath,
                            runConfigurationId = legacySettingsCache[module]?.runConfigurationId,
                            sdkName = settings.sdkName)
              }
            }
          is ConfiguredServerJupyterModuleConnectionSettings ->
            settings.toModuleState()
        }
      }

    // Sorting by URL gives a stable saved order whatever order the map yields.
    val knownRemoteServers = knownRemoteServersByAuthority.values.asSequence()
      .map { it.toModuleState() }
      .sortedBy { it.urlString }
      .toMutableList()
      .takeIf { it.isNotEmpty() }
    return JupyterConnectionParametersState(
      moduleParameters = moduleParameters.takeIf { it.isNotEmpty() },
      knownRemoteServers = knownRemoteServers,
    )
  }

  /**
   * A token is written only for notebook auth handlers; every handler writes its type and its
   * saved parameters.
   */
  private fun ConfiguredServerJupyterModuleConnectionSettings.toModuleState(): ModuleState =
    ModuleState(managed = false,
                urlString = uri.toASCIIString(),
                token = (authHandler as? JupyterNotebookAuthHandler)?.token,
                authType = authHandler.type,
                authParams = authHandler.save().toMutableMap(),
                isLocal = isLocal,
                )


  override fun loadState(state: JupyterConnectionParametersState) {
    // Clearing first keeps raw state from an earlier load from leaking into the next getState.
    legacySettingsCache.clear()
    // Modules whose state cannot be loaded (loadModuleState returns null) are dropped.
    moduleParameters =
      state.moduleParameters.orEmpty()
        .asSequence()
        .mapNotNull { (key, value) ->
          (loadModuleState(key, value) ?: return@mapNotNull null).let { key to it }
        }
        .fold(SmartFMap.emptyMap()) { map, parameter -> map.plus(parameter.first, parameter.second) }
    // Module-configured servers are appended after the saved list. Because fold adds them in
    // order, a later entry with the same authority replaces an earlier one.
    val knownRemoteServersByAuthority: SmartFMap<String, ConfiguredServerJupyterModuleConnectionSettings> =
      state.knownRemoteServers.orEmpty().asSequence()
        .mapNotNull { loadModuleState(null, it) as? ConfiguredServerJupyterModuleConnectionSettings }
        .plus(
          moduleParameters.values.asSequence().mapNotNull {
            it as? ConfiguredServerJupyterModuleConnectionSettings
          }
        )
        .fold(SmartFMap.emptyMap()) { map, settings ->
          map.plus(settings.uri.authority, settings)
        }

    // Assigning through the property runs its setter, which publishes the change.
    this.knownRemoteServersByAuthority = knownRemoteServersByAuthority
  }

  /**
   * moduleName is null for known-server entries, so only module entries populate
   * legacySettingsCache.
   */
  private fun loadModuleState(moduleName: String?, value: ModuleState): JupyterModuleConnectionSettings? {
    if (value.managed) {
      val settings =
      when (ManagedServerKind.get()) {
        ManagedServerKind.LEGACY ->
          LegacyManagedServerJupyterModuleConnectionSettings(port = value.port, sdkHomePath = value.sdkHomePath)
        ManagedServerKind.EXTENDED ->
          loadExtendedManagedServerSettings(value)
        ManagedServerKind.RUN_CONF ->
          RunConfigurationManagedServerJupyterModuleConnectionSettings(settingsId = value.runConfigurationId)
      }

      // Raw state is cached for every managed module whatever the current kind, so getState can
      // write back the fields that kind ignores.
      if (moduleName != null) {
        legacySettingsCache[moduleName] = value
      }
      return settings
    }
    else {
      // A remote entry without a URL is dropped, and a missing isLocal counts as false.
      val urlString = value.urlString ?: return null
      val isLocal = value.isLocal ?: false
      value.authType
        ?.run {
          // When an auth type is saved, it must match a registered factory that loads
          // successfully; otherwise the entry is dropped rather than falling back to token auth.
          val factory = JupyterAuthHandler.Factory.EP_NAME.extensionList.find { it.type == value.authType } ?: return null
          val handler = factory.load(value.authParams?: emptyMap(), urlString) ?: return null
          return ConfiguredServerJupyterModuleConnectionSettings(URI.create(urlString), handler, isLocal)
        }
      // With no auth type saved, the entry is read as a notebook server using the saved token.
      return  ConfiguredServerJupyterModuleConnectionSettings(URI.create(urlString), JupyterNotebookAuthHandler(value.token))
    }
  }

  /**
   * When argv is absent, it is rebuilt from the port, e.g. port 8888 gives "notebook --no-browser
   * --port=8888". When sdkName is absent, it is looked up by matching sdkHomePath against known
   * SDKs. If there is no home path or no match, sdkName is empty.
   */
  private fun loadExtendedManagedServerSettings(value: ModuleState) =
    ExtendedManagedServerJupyterModuleConnectionSettings(
      argv = value.argv ?: buildString {
        append("notebook --no-browser")
        value.port?.let {
          append(" --port=")
          append(it)
        }
      },
      environmentVariables = value.environmentVariables ?: mapOf(),
      sdkName = value.sdkName ?: value.sdkHomePath
        ?.takeIf { it.isNotEmpty() }
        ?.let { homePath ->
          MinimalPythonSdkUtil.getInstance().allSdks
            .find { sdk -> sdk.homePath == homePath }
            ?.name
        } ?: ""
    )

}
