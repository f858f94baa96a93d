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
    ShowSettingsUtil.getInstance().editConfigurable(project, configurable) { configurable.createNewConfigured() }
  }
}
