/*
 * Project-level persistent component that reads the older connection state from
 * jupyter-settings.xml under the JupyterPersistentConnectionParameters name, without roaming. It
 * exposes that state through getInstance so the migration can read it.
 */
package com.intellij.jupyter.core.jupyter.connections.settings.state.deprecated

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.xmlb.XmlSerializerUtil
import org.jetbrains.annotations.ApiStatus

@Deprecated("Used for migration old configs to new one")
@ApiStatus.ScheduledForRemoval
@Service(Service.Level.PROJECT)
@State(
  name = "JupyterPersistentConnectionParameters",
  storages = [Storage(value = "jupyter-settings.xml", roamingType = RoamingType.DISABLED)]
)
internal class JupyterDeprecatedState(val project: Project) : PersistentStateComponent<JupyterConnectionParametersState>, Disposable {
  /**
   * A single mutable instance that getState hands back for saving.
   */
  var curState: JupyterConnectionParametersState = JupyterConnectionParametersState()

  override fun getState() = curState

  override fun loadState(state: JupyterConnectionParametersState) {
    // Copies the loaded bean's properties into the existing curState instead of replacing the
    // object.
    XmlSerializerUtil.copyBean(state, curState)
  }

  override fun dispose() {}

  companion object {
    fun getInstance(project: Project): JupyterDeprecatedState {
      // Resolved per project through the platform service container.
      return project.service()
    }
  }
}
