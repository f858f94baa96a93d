/*
 * Action that restarts the kernel of the event's notebook by launching a background closure with
 * the project and file. It is shown and enabled only while there is an active session or a remote
 * session restore is under way.
 */
package com.intellij.jupyter.core.jupyter.connections.action

import com.intellij.jupyter.core.executor.kernel.session.restore.JupyterRestoreRemoteSessionWatch
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

internal class JupyterRestartKernelAction : DumbAwareAction() {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val file = e.getNotebookFile() ?: return
    launchBackground(JupyterRestartKernelActionActionPerformedClosure(project, file))
  }

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = false

    // Either condition is enough. With neither an active session nor a restore in progress, the
    // action stays hidden.
    e.presentation.isEnabledAndVisible = e.hasActiveSession() || JupyterRestoreRemoteSessionWatch.getSessionRestoring(e)
  }
}
