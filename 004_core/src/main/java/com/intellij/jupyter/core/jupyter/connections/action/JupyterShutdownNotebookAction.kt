/*
 * Lets the user shut down the kernel session tied to a notebook file. The action is visible only
 * while the file's execution manager reports a session, and running it stops execution in the
 * background.
 */
package com.intellij.jupyter.core.jupyter.connections.action

import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ActionUpdateThread

/** Shutdown kernel session related to nbformat notebook. */
internal class JupyterShutdownNotebookAction : AnAction() {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // The action starts hidden, so it stays hidden when the notebook file or project is missing
    // and the method returns early.
    e.presentation.isEnabledAndVisible = false

    val notebookVirtualFile = e.getNotebookFile() ?: return
    val project = e.project ?: return
    val isKernelRunning = JupyterExecutionManager.getInstance(project, notebookVirtualFile).hasSession()
    e.presentation.isEnabledAndVisible = isKernelRunning
  }

  override fun actionPerformed(e: AnActionEvent) {
    val notebookVirtualFile = e.getNotebookFile() ?: return
    val project = e.project ?: return
    // Execution is stopped in a background coroutine, and no result or failure is reported to the
    // user here.
    launchBackground {
      val notebookExecutionLifecycleManager = JupyterExecutionManager.getInstance(project, notebookVirtualFile)
      notebookExecutionLifecycleManager.killExecution()
    }
  }
}
