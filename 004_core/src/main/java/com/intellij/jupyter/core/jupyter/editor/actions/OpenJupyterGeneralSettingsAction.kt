/*
 * Opens the Settings dialog at the Jupyter general settings page for the event's project. The
 * class is open, and the inversion-settings action subclasses it to add its own visibility rule.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.jupyter.core.jupyter.settings.ui.JupyterGeneralSettingsConfigurable
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.DumbAwareAction

internal open class OpenJupyterGeneralSettingsAction : DumbAwareAction() {

  /**
   * Update logic, including any from subclasses, runs on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    ShowSettingsUtil.getInstance().showSettingsDialog(e.project, JupyterGeneralSettingsConfigurable::class.java)
  }
}
