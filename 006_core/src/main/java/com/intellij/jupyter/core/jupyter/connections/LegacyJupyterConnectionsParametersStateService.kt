/*
 * Registers a persistent application-level state component stored in jupyter-settings.xml without
 * roaming, with all state handling inherited from StateServiceBase.
 */
package com.intellij.jupyter.core.jupyter.connections

import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service

@State(
    name = "JupyterPersistentConnectionParameters",
    storages = [Storage("jupyter-settings.xml", roamingType = RoamingType.DISABLED)]
)
@Deprecated("A legacy application-level service; use the project-level service instead")
class LegacyJupyterConnectionsParametersStateService : StateServiceBase() {
  companion object {
    /**
     * Resolves the single application-wide instance from the platform service container.
     */
    fun getInstance(): LegacyJupyterConnectionsParametersStateService = service()
  }
}
