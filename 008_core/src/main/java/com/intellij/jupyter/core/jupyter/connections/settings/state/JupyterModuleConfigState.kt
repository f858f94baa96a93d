/*
 * Keeps one project-level map from a module path to a configuration id and saves it through the
 * platform's state storage to a non-roaming XML file. The platform calls getState to save the map
 * and loadState to restore it. All other methods read or change that one shared map, so their
 * changes are saved with the component.
 */
package com.intellij.jupyter.core.jupyter.connections.settings.state

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.xmlb.XmlSerializerUtil
import com.intellij.util.xmlb.annotations.Property

@Service(Service.Level.PROJECT)
@State(name = "JupyterServerConfigStorage", storages = [Storage(value = "jupyter-module-settings-v2.xml", roamingType = RoamingType.DISABLED)])
class JupyterModuleConfigState(val project: Project) : PersistentStateComponent<JupyterModuleConfigState>, Disposable.Default {
  @field:Property
  private var modulePathToConfig = mutableMapOf<String, String>()

  override fun getState(): JupyterModuleConfigState = this

  override fun loadState(state: JupyterModuleConfigState) {
    XmlSerializerUtil.copyBean(state, this)
  }

  fun getModuleConfig(modulePath: String): String? {
    return modulePathToConfig[modulePath]
  }

  /**
   * Matching keys are first collected into a separate list and only then removed, so the map is
   * not changed while its entries are being iterated. Every module path mapped to the given id is
   * dropped, since several paths can share one id.
   */
  fun clearConfig(configId: String) {
    modulePathToConfig.entries.filter { it.value == configId }.map { it.key }.forEach { modulePathToConfig.remove(it) }
  }

  fun registerModuleConfig(modulePath: String, configId: String) {
    modulePathToConfig[modulePath] = configId
  }

  fun removeModuleConfig(modulePath: String): String? {
    return modulePathToConfig.remove(modulePath)
  }

  companion object {
    fun getInstance(project: Project): JupyterModuleConfigState = project.service()
  }
}
