/*
 * Toolbar toggle for whether tabular values are sorted first. Its checked state is read from the
 * project sorting settings. Toggling it writes the flag and then runs the supplied callback to
 * rebuild the view.
 */
package com.intellij.jupyter.py.variables.toolwindow

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareToggleAction
import com.intellij.openapi.project.Project

internal class TabularDataOnTopToggleAction(
  private val project: Project,
  private val rebuildView: () -> Unit,
) : DumbAwareToggleAction(JupyterBundle.message("jupyter.variables.sort.tabular.on.top")) {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun isSelected(e: AnActionEvent): Boolean {
    return project.service<JupyterVarsSortingSettings>().areDataframesOnTop
  }

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    project.service<JupyterVarsSortingSettings>().areDataframesOnTop = state
    // The flag is saved before the rebuild so that the rebuilt view picks up the new order.
    rebuildView()
  }
}
