/*
 * Shuts down notebooks. The action is shown and enabled only when at least one selected file has a
 * session in JupyterRuntimeService, and running it hands the event to shutdownNotebook.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.helper.virtualFiles
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class JupyterShutdownNotebookAction : AnAction() {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    // Hidden by default, so a missing project or file selection leaves the action disabled and
    // invisible.
    e.presentation.isEnabledAndVisible = false

    val project = e.project ?: return
    val virtualFiles = e.virtualFiles ?: return
    // A single selected file with a session is enough to enable the action.
    if (virtualFiles.any { getSession(project, it) != null }) {
      e.presentation.isEnabledAndVisible = true
    }

  }

  override fun actionPerformed(e: AnActionEvent) {
    shutdownNotebook(this::class, e)
  }

  private fun getSession(project: Project, virtualFile: VirtualFile): JupyterNotebookSession? {
    return JupyterRuntimeService.getInstance(project).getSession(virtualFile)
  }

}
