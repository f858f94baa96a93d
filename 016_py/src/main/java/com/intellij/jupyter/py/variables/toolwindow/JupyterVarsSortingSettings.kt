/*
 * Keeps, per project in the workspace file, whether the variables view sorts by name or by type
 * and whether tabular values go first. The public properties read and write straight through to
 * the persisted State. Its defaults are sorting by name with tabular values on top.
 */
package com.intellij.jupyter.py.variables.toolwindow

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.StoragePathMacros

@Service(Service.Level.PROJECT)
@State(name = "JupyterVarsSortingSettings", storages = [Storage(StoragePathMacros.WORKSPACE_FILE)])
internal class JupyterVarsSortingSettings : SimplePersistentStateComponent<JupyterVarsSortingSettings.State>(JupyterVarsSortingSettings.State()) {
  enum class SortBy {
    VARIABLE_NAME,
    VARIABLE_TYPE,
  }

  var sortBy: SortBy
    get() = state.sortBy
    set(value) {
      state.sortBy = value
    }

  var areDataframesOnTop: Boolean
    get() = state.areDataframesOnTop
    set(value) {
      state.areDataframesOnTop = value
    }

  class State : BaseState() {
    /**
     * These defaults apply until a value has been saved; assigning through the delegates is what
     * gets persisted.
     */
    var sortBy: SortBy by enum(SortBy.VARIABLE_NAME)
    var areDataframesOnTop: Boolean by property(true)
  }
}
