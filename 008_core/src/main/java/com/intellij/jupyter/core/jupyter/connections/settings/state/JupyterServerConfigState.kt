/*
 * Keeps server configurations for the whole application as one JSON string per config id, in two
 * maps: one for managed servers and one for configured (remote) servers. Adding a config
 * serializes it through JupyterServerSerializer and replaces any entry with the same id. Listing
 * deserializes every stored string. getState returns this same instance, and loadState copies a
 * loaded bean's properties into it, so the public maps and flag are what get persisted.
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
@State(name = "JupyterServerConfigStorage2", storages = [Storage(value = "jupyter-settings-v2.xml", roamingType = RoamingType.DISABLED)])
class JupyterServerConfigState : PersistentStateComponent<JupyterServerConfigState> {
  var managedConfigs: MutableMap<String, String> = mutableMapOf()

  var remoteConfigs: MutableMap<String, String> = mutableMapOf()

  var isMigrated: Boolean = false

  override fun getState(): JupyterServerConfigState = this

  override fun loadState(state: JupyterServerConfigState) {
    XmlSerializerUtil.copyBean(state, this)
  }

  fun getAllManaged(): List<JupyterManagedServerConfig> {
    return managedConfigs.values.map { JupyterServerSerializer.deserializeManaged(it) }
  }

  fun addManaged(config: JupyterManagedServerConfig) {
    val json = JupyterServerSerializer.serializeManaged(config)
    managedConfigs[config.id] = json
    // The managed JSON holds only a flag saying whether a password exists, so the password itself
    // is written to the credential store here. deserializeManaged reads it back when that flag is
    // set.
    JupyterServerSecretState.saveManagedSettings(config)
  }

  fun removeManaged(config: JupyterManagedServerConfig) {
    managedConfigs.remove(config.id)
  }

  fun getAllConfigured(): List<JupyterConfiguredServerConfig> {
    return remoteConfigs.values.map { JupyterServerSerializer.deserializeConfigured(it) }
  }

  fun addConfigured(config: JupyterConfiguredServerConfig) {
    val json = JupyterServerSerializer.serializeConfigured(config)
    remoteConfigs[config.id] = json
  }

  fun removeConfigured(config: JupyterConfiguredServerConfig) {
    remoteConfigs.remove(config.id)
  }

  companion object {
    fun getInstance(): JupyterServerConfigState {
      val application = ApplicationManager.getApplication()
      return application.service<JupyterServerConfigState>()
    }
  }
}
