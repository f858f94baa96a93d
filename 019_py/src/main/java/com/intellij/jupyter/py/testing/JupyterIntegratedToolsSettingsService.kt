/*
 * Persists the Jupyter testing options as an application-level component: the platform saves
 * whatever getState returns to jupyter-integrated-tools-settings-state.xml, and passes a
 * deserialized object to loadState, which swaps it in.
 */
package com.intellij.jupyter.py.testing

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service

@State(name = "JupyterIntegratedToolsSettingsState", storages = [Storage("jupyter-integrated-tools-settings-state.xml")])
class JupyterIntegratedToolsSettingsService : PersistentStateComponent<JupyterIntegratedToolsSettingsState> {
  companion object {
    /**
     * Looks up the registered application service, so every caller shares the same instance and
     * its state.
     */
    fun getInstance(): JupyterIntegratedToolsSettingsService {
      return service<JupyterIntegratedToolsSettingsService>()
    }
  }

  private var state = JupyterIntegratedToolsSettingsState()

  override fun getState(): JupyterIntegratedToolsSettingsState {
    return state
  }

  override fun loadState(state: JupyterIntegratedToolsSettingsState) {
    this.state = state
  }
}
