/*
 * Opens a Jupyter console for the current notebook. The update check runs on a background thread
 * and enables the action only when there is a project and a virtual file. It also requires that no
 * console view exists yet for the notebook and that the runtime service has a session for the
 * file. The action asks the console service to show the console content.
 */
package com.intellij.jupyter.py.jupyterConsole.actions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.py.jupyterConsole.JupyterConsoleService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareAction

class JupyterConsoleShowAction private constructor() : DumbAwareAction(JupyterBundle.message("action.open.JupyterConsole.text")) {
  /**
   * The application-level console service is resolved once, when the action instance is created.
   */
  private val service: JupyterConsoleService = service()

  override fun update(event: AnActionEvent) {
    val existingContent = service.getConsoleView(event.getNotebookFile())

    event.presentation.isEnabled =
      if (event.project == null) false
      else {
        val vf = event.getData(CommonDataKeys.VIRTUAL_FILE)
        // Both checks use the same event: a notebook that already has a console, or one with no
        // running session, disables the action.
        vf != null && existingContent == null && JupyterRuntimeService.getInstance(event.project!!).getSession(vf) != null
      }
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
  override fun actionPerformed(event: AnActionEvent) {
    val project = event.project ?: return
    // The action needs a backed notebook file; without one it does nothing.
    val backedVirtualFile: BackedNotebookVirtualFile = event.getNotebookFile() ?: return
    service.showConsoleViewContent(project, backedVirtualFile)
  }
}
