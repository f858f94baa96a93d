/*
 * Action that shuts down the notebooks selected in the context. update runs on a background thread
 * and shows the action only if at least one selected file has a session in the runtime service.
 * The shutdown itself is delegated to shutdownNotebook, given this class and the event.
 */
package com.intellij.jupyter.core.jupyter.connections.action

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.helper.getVirtualFiles
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

internal class JupyterShutdownNotebookAction : AnAction() {

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }


  override fun update(e: AnActionEvent) {
    // Starts hidden, so a missing project or file selection keeps it hidden; the first file with a
    // session turns it on and ends the scan.
    e.presentation.setEnabledAndVisible(false)

    val project = e.project ?: return
    val notebookFiles = e.getVirtualFiles() ?: return

    for (file in notebookFiles) {
      if (getSession(project, file) != null) {
        e.presentation.setEnabledAndVisible(true)
        break
      }
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    shutdownNotebook(this::class, e)
  }

  private fun getSession(project: Project, file: VirtualFile): JupyterNotebookSession? = JupyterRuntimeService.getInstance(project).getSession(file)
}
