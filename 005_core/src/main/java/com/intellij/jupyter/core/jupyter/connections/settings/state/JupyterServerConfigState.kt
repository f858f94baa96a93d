/*
 * Persists server settings for the whole application in a non-roaming XML file. Each config is
 * stored as a serialized string in one of two maps, keyed by its id. Adding a config whose id
 * already exists replaces the old entry, and every read deserializes all entries again. The
 * platform reads the fields through getState and replaces them through loadState. Adding a managed
 * config also writes its password to the secret store.
 */
package com.intellij.jupyter.core.jupyter.connections.settings.state

import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.util.xmlb.XmlSerializerUtil

@Service(Service.Level.APP)
@State(name = "JupyterServerConfigStorage2", storages = [(Storage(
  value = "jupyter-settings-v2.xml",
  roamingType = RoamingType.DISABLED
))])
class JupyterServerConfigState : PersistentStateComponent<JupyterServerConfigState> {
  // Maps each managed config's id to its serialized form; the values are what getAllManaged
  // decodes.
  var managedConfigs: MutableMap<String, String> = mutableMapOf()
  // Maps each configured (remote) server's id to its serialized form.
  var remoteConfigs: MutableMap<String, String> = mutableMapOf()
  var isMigrated: Boolean = false

  fun getAllManaged(): List<JupyterManagedServerConfig> {
    return managedConfigs.values.map { JupyterServerSerializer.deserializeManaged(it) }
  }

  fun getManagedSize(): Int {
    return managedConfigs.size
  }

  fun addManaged(config: JupyterManagedServerConfig)  {
    val jsonString = JupyterServerSerializer.serializeManaged(config)
    managedConfigs[config.id] = jsonString
    // The password is also written to the password safe, keyed by the same id.
    JupyterServerSecretState.saveManagedSettings(config)
  }

  // Removes only the serialized entry; an id that is not present is ignored.
  fun removeManaged(config: JupyterManagedServerConfig) {
    managedConfigs.remove(config.id)
  }

  fun getAllConfigured(): List<JupyterConfiguredServerConfig> {
    return remoteConfigs.values.map { JupyterServerSerializer.deserializeConfigured(it) }
  }

  fun addConfigured(config: JupyterConfiguredServerConfig) {
    val jsonString = JupyterServerSerializer.serializeConfigured(config)
    remoteConfigs[config.id] = jsonString
  }

  fun removeConfigured(config: JupyterConfiguredServerConfig) {
    remoteConfigs.remove(config.id)
  }

  // Returns itself, so the public var fields are what the platform writes out.
  override fun getState(): JupyterServerConfigState {
    return this
  }

  override fun loadState(state: JupyterServerConfigState) {
    // Copies the loaded properties onto this instance, so every caller that already holds the
    // service keeps the same object.
    XmlSerializerUtil.copyBean(state, this)
  }

  companion object {
    fun getInstance(): JupyterServerConfigState {
      return ApplicationManager.getApplication().service<JupyterServerConfigState>()
    }
  }
}
