/*
 * Base toggle for choosing how the Jupyter variables view is sorted, with each subclass fixing one
 * SortBy value. The check mark is read from the project-level JupyterVarsSortingSettings service
 * rather than kept in the action. Selecting an entry stores that order, then resorts the
 * notebook's variables and rebuilds the panel.
 */
package com.intellij.jupyter.py.variables.toolwindow.actions

import com.intellij.jupyter.py.environment.stores.JupyterEnvironmentStore
import com.intellij.jupyter.py.variables.toolwindow.JupyterVarsSortingSettings
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareToggleAction

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
open class PythonJupyterVarsSortByAction internal constructor(
  private val sortBy: JupyterVarsSortingSettings.SortBy,
) : DumbAwareToggleAction() {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun isSelected(e: AnActionEvent): Boolean {
    return e.project?.service<JupyterVarsSortingSettings>()?.sortBy == sortBy
  }

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    // Deselecting is ignored, so clicking the active order leaves it chosen and one sort option
    // stays selected.
    if (!state) return
    val project = e.project ?: return
    project.service<JupyterVarsSortingSettings>().also {
      it.sortBy = sortBy
    }
    // The setting is already saved at this point; a missing notebook file or panel only skips the
    // resort and rebuild.
    val file = e.getData(PythonJupyterVarsDataKeys.NOTEBOOK_FILE) ?: return
    val panel = e.getData(PythonJupyterVarsDataKeys.PANEL) ?: return
    JupyterEnvironmentStore.getInstance(project).resortEnv(file)
    panel.rebuildView()
  }
}
