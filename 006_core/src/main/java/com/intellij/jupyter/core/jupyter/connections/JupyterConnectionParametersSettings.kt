/*
 * Project service that resolves and stores a Jupyter connection setting for each module, keeping
 * its data in a separate state service. A lookup for a module with a file path goes through the
 * map keyed by that path. A module without a path goes through an in-memory map. Either lookup
 * falls back to a default chosen by ManagedServerKind. A stored local configured server is pinged
 * on lookup and is dropped if it does not answer. Storing a non-local configured setting also
 * records it under its URI authority. Every update assigns a new map from plus or minus rather
 * than changing a map in place.
 */
package com.intellij.jupyter.core.jupyter.connections

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterRestClient
import com.intellij.jupyter.core.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.ExtendedManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.LegacyManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.RunConfigurationManagedServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.getModuleToRunJupyterServer
import com.intellij.jupyter.core.jupyter.server.ManagedServerKind
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceIfCreated
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.SmartFMap
import com.intellij.util.messages.Topic
import org.jetbrains.annotations.TestOnly

@Service(Service.Level.PROJECT)
class JupyterConnectionParametersSettings(val project: Project) {
  companion object {
    val REMOTE_SERVERS_TOPIC: Topic<JupyterRemoteServersSettingsListener> = Topic.create(JupyterRemoteServersSettingsListener::class.java.canonicalName, JupyterRemoteServersSettingsListener::class.java)

    @JvmStatic
    fun getInstance(project: Project): JupyterConnectionParametersSettings = project.service()

    /**
     * A new settings object is built on each call, so callers never share one default instance;
     * the run-configuration variant gets null.
     */
    fun getDefaultConnectionParameters(): JupyterModuleConnectionSettings =
      when (ManagedServerKind.get()) {
        ManagedServerKind.LEGACY -> LegacyManagedServerJupyterModuleConnectionSettings()
        ManagedServerKind.EXTENDED -> ExtendedManagedServerJupyterModuleConnectionSettings()
        ManagedServerKind.RUN_CONF -> RunConfigurationManagedServerJupyterModuleConnectionSettings(null)
      }
  }

  /**
   * A module with a non-empty file path resolves through the path-keyed map, which already falls
   * back to a default. So only modules without a path reach the in-memory lookup below.
   */
  fun getConnectionParametersForModule(module: Module): JupyterModuleConnectionSettings {
    module.moduleFilePath.takeIf { it.isNotEmpty() }?.let {
      val connectionSettings = getConnectionSettingsForModule(module)
      if (connectionSettings != null) return connectionSettings
    }

    val nonPersistentParams = stateService.nonPersistentModuleParameters[module]
    return nonPersistentParams ?: getDefaultConnectionParameters()
  }

  /**
   * Returns the stored entry or a new default, so unlike getSpecifiedConnectionParametersForModule
   * it never returns null.
   */
  fun getConnectionParametersForModule(moduleFilePath: String): JupyterModuleConnectionSettings =
    stateService.moduleParameters[moduleFilePath] ?: getDefaultConnectionParameters()

  /**
   * Null means nothing was stored for this path; in-memory entries for modules without a path are
   * not consulted.
   */
  fun getSpecifiedConnectionParametersForModule(module: Module): JupyterModuleConnectionSettings? =
    stateService.moduleParameters[module.moduleFilePath]

  /**
   * A local configured server is kept only if it yields connection parameters and answers a ping.
   * Otherwise every module entry with that URI and its authority entry are removed, and a default
   * is returned. Other settings are returned without a ping.
   */
  private fun getConnectionSettingsForModule(module: Module) : JupyterModuleConnectionSettings {
    val modulePath = module.moduleFilePath
    val connectionSettings = getConnectionParametersForModule(modulePath)

    (connectionSettings as? ConfiguredServerJupyterModuleConnectionSettings)?.takeIf { it.isLocal }?.run {
      val params = connectionSettings.getConnectionParameters(module)
      if (params == null || !JupyterRestClient(params).ping()) {
        removeRemoteServer(this)
        return getDefaultConnectionParameters()
      }
    }

    return connectionSettings
  }

  fun setConnectionParametersForModule(module: Module, connectionSettings: JupyterModuleConnectionSettings) {
    val modulePath = module.moduleFilePath
    if (modulePath.isNotEmpty()) {
      setConnectionParametersForModule(modulePath, connectionSettings)
      return
    }
    // Modules without a file path are kept only in memory until they are disposed
    Disposer.register(module) { stateService.nonPersistentModuleParameters = stateService.nonPersistentModuleParameters.minus(module) }
    stateService.nonPersistentModuleParameters = stateService.nonPersistentModuleParameters.plus(module, connectionSettings)

    // Only non-local configured servers are recorded by authority; local ones stay out of that
    // map.
    if (connectionSettings is ConfiguredServerJupyterModuleConnectionSettings && !connectionSettings.isLocal) {
      addRemoteServer(connectionSettings)
    }
  }

  fun setConnectionParametersForModule(moduleFilePath: String, connectionParameters: JupyterModuleConnectionSettings) {
    stateService.moduleParameters = stateService.moduleParameters.plus(moduleFilePath, connectionParameters)
    if (connectionParameters is ConfiguredServerJupyterModuleConnectionSettings && !connectionParameters.isLocal) {
      addRemoteServer(connectionParameters)
    }
  }

  fun addRemoteServer(params: ConfiguredServerJupyterModuleConnectionSettings) {
    stateService.knownRemoteServersByAuthority = stateService.knownRemoteServersByAuthority.plus(params.uri.authority, params)
  }

  /**
   * Module entries match on the full URI, but the authority entry is removed by authority alone.
   * The same keys are also cleared from the legacy state service, which is obtained without a
   * project.
   */
  fun removeRemoteServer(params: ConfiguredServerJupyterModuleConnectionSettings) {
    val keysToRemove = stateService.moduleParameters
                              .filterValues { (it as? ConfiguredServerJupyterModuleConnectionSettings)?.uri == params.uri }
                              .map { it.key }
    stateService.moduleParameters = stateService.moduleParameters.minusAll(keysToRemove)
    stateService.knownRemoteServersByAuthority = stateService.knownRemoteServersByAuthority.minus(params.uri.authority)
    LegacyJupyterConnectionsParametersStateService.getInstance().run {
      moduleParameters = moduleParameters.minusAll(keysToRemove)
      knownRemoteServersByAuthority = knownRemoteServersByAuthority.minus(params.uri.authority)
    }
  }


  /**
   * Uses the project argument, not the service's own project, to find the module inside a read
   * action. A null file or no module gives a default.
   */
  fun guessConnectionSettings(project: Project, virtualFile: VirtualFile?) : JupyterModuleConnectionSettings {
    if (virtualFile == null) return getDefaultConnectionParameters()

    val module = ReadAction.compute<Module?, Throwable> { getModuleToRunJupyterServer(project, virtualFile) } ?: return getDefaultConnectionParameters()
    return getConnectionParametersForModule(module)
  }

  /**
   * The cast is to a nullable type, so an unknown authority yields null.
   */
  fun getConnectionSettingsForAuthority(authority: String): ConfiguredServerJupyterModuleConnectionSettings? =
    stateService.knownRemoteServersByAuthority[authority] as ConfiguredServerJupyterModuleConnectionSettings?

  fun getConnectionSettingsForRemoteAuthorities(): Map<String, ConfiguredServerJupyterModuleConnectionSettings> = stateService.knownRemoteServersByAuthority.filterValues {
    // Values are cast to the configured type, local servers are filtered out, and the values are
    // cast again to give a typed map.
    !(it as ConfiguredServerJupyterModuleConnectionSettings).isLocal
  }.mapValues { it.value as ConfiguredServerJupyterModuleConnectionSettings }

  /**
   * Copied into a list so the caller keeps a snapshot after later map replacements.
   */
  fun getKnownAuthorities(): Collection<String> = stateService.knownRemoteServersByAuthority.keys
                                                    .toList()

  /**
   * Looked up on every access rather than cached; every map this class reads or writes lives
   * there.
   */
  private val stateService get() = JupyterConnectionsParametersStateService.getInstance(project)

  private val stateServiceIfCreated get() = project.serviceIfCreated<JupyterConnectionsParametersStateService>()

  /**
   * Clears only the path-keyed and authority maps; in-memory entries and the legacy service are
   * left as they are.
   */
  @TestOnly
  fun reset() {
    stateService.moduleParameters = SmartFMap.emptyMap()
    stateService.knownRemoteServersByAuthority = SmartFMap.emptyMap()
  }
}
