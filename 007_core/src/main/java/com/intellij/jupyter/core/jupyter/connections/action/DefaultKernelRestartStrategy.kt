/*
 * Restarts the kernel of the notebook open in the Jupyter editor taken from the action's data
 * context. It first notifies restart listeners synchronously on the application message bus. Then
 * a background task under a non-cancellable progress indicator finds the notebook's runtime
 * session, asks that session's server client to restart the kernel by id, stops running executions
 * and marks all notebook outputs as updated.
 */
package com.intellij.jupyter.core.jupyter.connections.action

import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.executor.kernel.session.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServers
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.core.jupyter.nbformat.allOutputsUpdated
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.platform.ide.progress.withBackgroundProgress

internal class DefaultKernelRestartStrategy : JupyterKernelRestartStrategy {
  override fun restartKernel(e: AnActionEvent) {
    // Any missing editor, project or notebook file ends the call silently, before listeners are
    // notified.
    val editor = e.dataContext.getJupyterEditor() ?: return

    val project = editor.project ?: return
    val jupyterVirtualFile = editor.notebookFileOrNull ?: return

    // Listeners hear of the restart before the background work starts, even if no session is found
    // later.
    ApplicationManager.getApplication().messageBus.syncPublisher(JupyterRestartKernelListener.TOPIC).inActionPerformed(jupyterVirtualFile)

    launchBackground {
      withBackgroundProgress(
          project,
          JupyterBundle.message("jupyter.restart.kernel.action.progress.title"),
          false
      ) {
        // Without a session, nothing is restarted, killed or refreshed.
        val session = JupyterRuntimeService.getInstance(project).getSession(jupyterVirtualFile) ?: return@withBackgroundProgress
        try {
          JupyterServers.getInstance().getServer(session.connectionParameters).client.restart(session.sessionData.kernelId.id)
        } catch (throwable: Throwable) {
          JupyterNotification.displayAndLogError(project, throwable)
        }
        JupyterExecutionManager.getInstance(project, jupyterVirtualFile).killExecution()
        jupyterVirtualFile.notebook.allOutputsUpdated()
      }
    }
  }
}
