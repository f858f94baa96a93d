/*
 * Stores Jupyter connection parameters per project in jupyter-settings.xml without roaming, and
 * merges the legacy service's state into every state it loads.
 */
package com.intellij.jupyter.core.jupyter.connections

import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
@State(
  name = "JupyterPersistentConnectionParameters",
  storages = [Storage(value = "jupyter-settings.xml", roamingType = RoamingType.DISABLED)],
)
class JupyterConnectionsParametersStateService(val project: Project)
  : StateServiceBase() {
  companion object {
    @JvmStatic
    fun getInstance(project: Project): JupyterConnectionsParametersStateService {
      return project.service()
    }
  }

  override fun loadState(state: JupyterConnectionParametersState) {
    val genericState = LegacyJupyterConnectionsParametersStateService.getInstance().state
    // Legacy module parameters overwrite loaded ones that have the same key; nothing is copied if
    // the loaded map is null.
    genericState.moduleParameters?.let { state.moduleParameters?.putAll(it) }
    // Only legacy servers absent from the loaded list are appended.
    state.knownRemoteServers?.let { knownRemoteServers ->
      genericState.knownRemoteServers?.filterTo(knownRemoteServers) { it !in knownRemoteServers }
    }
    super.loadState(state)
  }

  /**
   * With nothing stored, the legacy state itself is loaded, so the merges above add nothing.
   */
  override fun noStateLoaded() {
    val genericState = LegacyJupyterConnectionsParametersStateService.getInstance().state
    loadState(genericState)
  }
}
