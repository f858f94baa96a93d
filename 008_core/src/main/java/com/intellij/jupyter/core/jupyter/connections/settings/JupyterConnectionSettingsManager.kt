/*
 * Keeps an application-wide map of Jupyter server configs keyed by id, built lazily from persisted
 * managed and configured state with configured secrets merged in. It also resolves which config a
 * remote file, local file or module should use. Every add or remove goes through
 * addInternalConfig/removeInternalConfig, which update both the in-memory map and persistent
 * storage. Public mutators then publish an event on JUPYTER_CONFIGS_TOPIC and schedule a save.
 * Lookups that find no binding, or a binding to an id no longer in the map, fall back to
 * defaultConfig.
 */
package com.intellij.jupyter.core.jupyter.connections.settings

import com.intellij.configurationStore.saveSettings
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.listeners.JupyterConnectionSettingsListener
import com.intellij.jupyter.core.jupyter.connections.settings.state.JupyterModuleConfigState
import com.intellij.jupyter.core.jupyter.connections.settings.state.JupyterServerConfigState
import com.intellij.jupyter.core.jupyter.connections.settings.state.JupyterServerSecretState
import com.intellij.jupyter.core.jupyter.connections.settings.state.JupyterVirtualFileConfigState
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import org.jetbrains.annotations.VisibleForTesting

@Service(Service.Level.APP)
class JupyterConnectionSettingsManager : Disposable.Default {
  /**
   * A synchronous publisher, so subscribed listeners run on the calling thread before the
   * connectionAdded/Updated/Removed call returns.
   */
  private val notifier: JupyterConnectionSettingsListener = ApplicationManager.getApplication().getMessageBus()
    .syncPublisher(JUPYTER_CONFIGS_TOPIC)
  /**
   * Re-fetched on every access rather than cached in a field.
   */
  private val configStorage: JupyterServerConfigState
    get() = JupyterServerConfigState.getInstance()
  private val jupyterFileConfigStorage: JupyterVirtualFileConfigState
    get() = JupyterVirtualFileConfigState.getInstance()

  /**
   * Built on first access; associateBy keeps the last config for a duplicate id. For example, no
   * stored managed configs and one configured config A gives the map {DEFAULT.id: DEFAULT, A.id:
   * A}, because loadManaged substitutes DEFAULT.
   */
  private val settings: MutableMap<String, JupyterServerConfig> by lazy {
    val configs: List<JupyterServerConfig> = loadManaged() + loadConfigured()
    return@lazy (configs.ifEmpty { listOf<JupyterServerConfig>(JupyterManagedServerConfig.Companion.DEFAULT) })
      .associateBy { it.id }
      .toMutableMap()
  }

  /**
   * Outside unit tests the lazy map is forced on a background coroutine; in tests the first real
   * access pays the load cost.
   */
  init {
    if (!ApplicationManager.getApplication().isUnitTestMode) {
      launchBackground {
        // Loads the settings in the background so later accesses don't have to
        val settings = settings
      }
    }
  }

  /**
   * The subscription lives until the given disposable is disposed.
   */
  fun addListener(eventListener: JupyterConnectionSettingsListener, disposable: Disposable) {
    ApplicationManager.getApplication().getMessageBus().connect(disposable)
      .subscribe(JUPYTER_CONFIGS_TOPIC, eventListener)
  }

  /**
   * Returns a copy of the values, so callers iterating it are unaffected by later adds or removes.
   */
  val all: List<JupyterServerConfig>
    get() {
      return settings.values.toList()
    }

  /**
   * True when more than one managed server config exists, so labels name the config as well.
   */
  fun isMoreThanOneManaged(): Boolean = all.count { it is JupyterManagedServerConfig } > 1

  fun getConfig(configId: String): JupyterServerConfig? {
    return settings[configId]
  }

  /**
   * An equal config is a no-op, with no event and no save. An update removes the old entry,
   * including its persisted entry and secret, before adding the new one, so storage never holds
   * both versions.
   */
  fun addOrUpdateConfig(config: JupyterServerConfig) {
    val old: JupyterServerConfig? = getConfig(config.id)
    if (old == config) return
    if (old != null) {
      removeInternalConfig(old)
      addInternalConfig(config)
      notifier.connectionUpdated(old, config)
    }
    else {
      addInternalConfig(config)
      notifier.connectionAdded(config)
    }
    // Forces an application settings save on the EDT after every real change.
    launchEdt { saveSettings(ApplicationManager.getApplication(), true) }
  }

  /**
   * Clears module bindings in this project and file bindings for the id, so files that pointed at
   * this config resolve to defaultConfig afterwards.
   */
  fun removeConfig(project: Project, config: JupyterServerConfig) {
    removeInternalConfig(config)
    JupyterModuleConfigState.Companion.getInstance(project).clearConfig(config.id)
    jupyterFileConfigStorage.clearConfig(config.id)
    notifier.connectionRemoved(config)
    if (!ApplicationManager.getApplication().isUnitTestMode) {
      launchEdt(JupyterConnectionSettingsManagerRemoveConfigClosure(project))
    }
  }

  /**
   * Lookup order: the entry whose id equals DEFAULT.id, then the first managed config, then any
   * config, then the DEFAULT constant. If DEFAULT was removed but managed M and configured C
   * remain, M is returned.
   */
  val defaultConfig: JupyterServerConfig
    get() = settings.values.firstOrNull { it.id == JupyterManagedServerConfig.Companion.DEFAULT.id }
            ?: settings.values.firstOrNull { it is JupyterManagedServerConfig }
            ?: settings.values.firstOrNull()
            ?: JupyterManagedServerConfig.Companion.DEFAULT

  @VisibleForTesting
  fun getConfigForModule(project: Project, moduleFilePath: String): JupyterServerConfig {
    val moduleConfig: String =
      JupyterModuleConfigState.Companion.getInstance(project).getModuleConfig(moduleFilePath) ?: return defaultConfig
    return getConfig(moduleConfig) ?: defaultConfig
  }

  @VisibleForTesting
  fun setConfigForModule(project: Project, modulePath: String, config: JupyterServerConfig) {
    JupyterModuleConfigState.Companion.getInstance(project).registerModuleConfig(modulePath, config.id)
  }

  fun removeConfigForModule(project: Project, moduleFilePath: String): JupyterServerConfig {
    val moduleConfigState = JupyterModuleConfigState.Companion.getInstance(project)
    // The binding is cleared, and the config it pointed at (else the default) is returned.
    val moduleConfig: String = moduleConfigState.removeModuleConfig(moduleFilePath) ?: return defaultConfig
    return getConfig(moduleConfig) ?: defaultConfig
  }

  fun getConfigForVirtualFileOrDefault(virtualFile: VirtualFile?, project: Project): JupyterServerConfig {
    return getConfigForVirtualFile(virtualFile, project) ?: defaultConfig
  }

  /**
   * Resolution order: remote files go by their authority only, then a per-file binding, then the
   * owning module's binding. A local file outside any module yields null.
   */
  fun getConfigForVirtualFile(virtualFile: VirtualFile?, project: Project): JupyterServerConfig? {
    if (virtualFile == null) return null
    if (virtualFile is JupyterRemoteVirtualFile) {
      val authority: String = virtualFile.remotePath.authority
      return getConnectionSettingsForAuthority(authority)
    }

    val cachedConfig = getCachedConfigForVirtualFile(virtualFile)
    if (cachedConfig != null) return cachedConfig
    val module = ModuleUtilCore.findModuleForFile(virtualFile, project) ?: return null
    val moduleFilePath = module.getModuleFilePath()
    return getConfigForModule(project, moduleFilePath)
  }

  fun setConfigForFile(file: VirtualFile, config: JupyterServerConfig) {
    jupyterFileConfigStorage.registerFileConfig(file, config.id)
  }

  fun removeConfigForFile(file: VirtualFile) {
    jupyterFileConfigStorage.removeFileConfig(file)
  }

  val knownAuthorities: Collection<String>
    get() = getConfiguredConnections().map { it.authority }

  /**
   * Gets a [JupyterConfiguredServerConfig] based on a string authority (see [JupyterRemotePath])
   * @param authority A unique authority string identifying a [JupyterConfiguredServerConfig]
   * @return A [JupyterConfiguredServerConfig] if there is a known configured config for that authority, or else null
   */
  fun getConnectionSettingsForAuthority(authority: String): JupyterConfiguredServerConfig? {
    // Only the first config with that authority is checked; if it is a managed config the cast
    // yields null, even if a configured one with the same authority exists later.
    return settings.values.firstOrNull { it.authority == authority } as? JupyterConfiguredServerConfig
  }

  /**
   * A file bound to the default config is treated as unbound, so getConfigForVirtualFile falls
   * through to the module binding. A file bound to DEFAULT inside a module bound to C resolves to
   * C.
   */
  private fun getCachedConfigForVirtualFile(virtualFile: VirtualFile): JupyterServerConfig? {
    val fileConfig: String = jupyterFileConfigStorage.getFileConfig(virtualFile) ?: return null
    return getConfig(fileConfig)?.takeIf { it != defaultConfig }
  }

  private fun getConfiguredConnections(): List<JupyterConfiguredServerConfig> {
    return all
      .filterIsInstance<JupyterConfiguredServerConfig>()
  }

  /**
   * Persists first, and for configured configs saves the secret separately, then updates the map.
   */
  private fun addInternalConfig(config: JupyterServerConfig) {
    when (config) {
      is JupyterConfiguredServerConfig -> {
        configStorage.addConfigured(config)
        JupyterServerSecretState.saveConfiguredSettings(config)
      }
      is JupyterManagedServerConfig -> {
        configStorage.addManaged(config)
      }
    }
    settings[config.id] = config
  }

  /**
   * The secret removal runs for every config type, not only configured ones.
   */
  private fun removeInternalConfig(config: JupyterServerConfig) {
    settings.remove(config.id)
    JupyterServerSecretState.removeConfiguredSecret(config)
    when (config) {
      is JupyterConfiguredServerConfig -> {
        configStorage.removeConfigured(config)
      }
      is JupyterManagedServerConfig -> {
        configStorage.removeManaged(config)
      }
    }
  }

  private fun loadManaged(): List<JupyterManagedServerConfig> {
    val allManaged = configStorage.getAllManaged()
    // An empty store yields a list holding only DEFAULT, so the loaded map always contains at
    // least one managed config.
    return allManaged.ifEmpty { listOf<JupyterManagedServerConfig>(JupyterManagedServerConfig.Companion.DEFAULT) }
  }

  private fun loadConfigured(): List<JupyterConfiguredServerConfig> {
    val allConfigured = configStorage.getAllConfigured()
    // Each stored configured config is passed through the secret state to attach its secret before
    // entering the map.
    return allConfigured.map { JupyterServerSecretState.getUpdateConfiguredSettings(it) }
  }

  val isMigrated: Boolean
    get() = configStorage.isMigrated

  fun setIsMigrated() {
    configStorage.isMigrated = true
  }

  companion object {
    /**
     * Topic is named after the listener interface's canonical class name; addListener and the
     * notifier both use it.
     */
    val JUPYTER_CONFIGS_TOPIC: Topic<JupyterConnectionSettingsListener> = Topic.create(
      JupyterConnectionSettingsListener::class.java.getCanonicalName(), JupyterConnectionSettingsListener::class.java)

    fun getInstance(): JupyterConnectionSettingsManager {
      return ApplicationManager.getApplication().service<JupyterConnectionSettingsManager>()
    }
  }
}
