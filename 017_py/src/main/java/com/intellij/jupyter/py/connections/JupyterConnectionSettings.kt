package com.intellij.jupyter.py.connections

import com.intellij.jupyter.py.connections.configurable.JupyterServersConfigurable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project

/**
 * Opens the Jupyter servers settings of a project.
 */
object JupyterConnectionSettings {
  /**
   * Opens the servers settings with a new configured server added and selected.
   */
  fun openAndAddNewConfigured(project: Project) {
    val configurable = JupyterServersConfigurable()
    // The callback runs once the configurable's UI has been made, and only then is the new server
    // added to it.
    ShowSettingsUtil.getInstance().editConfigurable(project, configurable) { configurable.createNewConfigured() }
  }

  /**
   * Opens the servers settings with [configId] selected; returns the id of the configuration selected when the
   * dialog was closed with OK, or null when it was cancelled.
   */
  fun open(project: Project, configId: String?): String? {
    val configurable = JupyterServersConfigurable()
    val ok = ShowSettingsUtil.getInstance().editConfigurable(project, configurable) { configurable.selectConfig(configId) }
    // The selection counts only when the dialog returned OK and the configurable was not
    // cancelled. Otherwise the result is null, even if a config is selected.
    return configurable.lastSelectedConfigId.takeIf { ok && !configurable.isCanceled }
  }
}
