/*
 * Data keys through which the variables tool window passes its project, notebook file, console
 * view and panel to these actions. Each action reads them from its event and does nothing when a
 * key is missing.
 */
package com.intellij.jupyter.py.variables.toolwindow.actions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.py.jupyterConsole.JupyterConsoleView
import com.intellij.jupyter.py.variables.toolwindow.PythonJupyterVarsToolWindowPanel
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.project.Project

object PythonJupyterVarsDataKeys {
  val PROJECT: DataKey<Project> = DataKey.create("python.jupyter.vars.project")

  val NOTEBOOK_FILE: DataKey<BackedNotebookVirtualFile> = DataKey.create("python.jupyter.vars.notebook.file")

  val CONSOLE_VIEW: DataKey<JupyterConsoleView> = DataKey.create("python.jupyter.vars.console.view")

  /**
   * Internal to the module; the refresh and sort actions need the panel to rebuild the view.
   */
  internal val PANEL: DataKey<PythonJupyterVarsToolWindowPanel> = DataKey.create("python.jupyter.vars.panel")
}
