/*
 * An editor action that is shown and enabled only when at least one selected file has a Jupyter
 * runtime session, and that passes the event to shutdownNotebook to clear those runtimes.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.helper.getVirtualFiles
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Stop the execution of the attached Jupyter Notebook session
 */
class JupyterShutdownNotebookAction: AnAction() {
  /**
   * update runs on a background thread, so the runtime service lookup below happens outside the UI
   * thread.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // Starts hidden, so a missing project, no selected files or no file with a session all leave
    // the action unavailable.
    e.presentation.isEnabledAndVisible = false

    val project = e.project ?: return
    val files = e.getVirtualFiles() ?: return
    for (file in files) {
      @Suppress("SSBasedInspection")
      getSession(project, file) ?: continue
      // One file with a session is enough, so the loop stops at the first match.
      e.presentation.isEnabledAndVisible = true
      break
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    shutdownNotebook(JupyterShutdownNotebookAction::class, e)
  }

  private fun getSession(project: Project, file: VirtualFile): JupyterNotebookSession? = JupyterRuntimeService.getInstance(project).getSession(file)
}
