/*
 * Restarts the kernel behind the notebook in the Jupyter editor. On the calling thread it clears
 * each cell's executing flag and notifies restart listeners. The rest runs in a non-cancellable
 * background progress: it asks the notebook's server to restart the kernel, then clears and
 * recreates the runtime session and signals that all outputs changed.
 */
package com.intellij.jupyter.core.jupyter.connections.action

import com.intellij.jupyter.core.executor.kernel.session.restore.JupyterRestoreRemoteSessionWatch.Companion.sessionRestoring
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.actions.JupyterEditorActionBase
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServers
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.core.jupyter.nbformat.allOutputsUpdated
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.platform.ide.progress.withBackgroundProgress

class JupyterRestartKernelAction : JupyterEditorActionBase() {

  override fun actionPerformed(e: AnActionEvent) {
    val dataContext = e.dataContext
    val editor = dataContext.getJupyterEditor() ?: return
    val project = editor.project ?: return
    val notebookFile = editor.notebookFileOrNull ?: return

    // we are deleting a kernel state, so mark all cells as not executing
    notebookFile.notebook.computeCells().forEach { it.isExecuting = false }

    // Listeners are notified synchronously, before the background work starts.
    val publisher = ApplicationManager.getApplication().messageBus.syncPublisher(JupyterRestartKernelListener.TOPIC)
    publisher.inActionPerformed(notebookFile)

    launchBackground {
      withBackgroundProgress(project, JupyterBundle.message("jupyter.restart.kernel.action.progress.title"), cancellable = false) {
        // The session is read inside the background task; if there is none, nothing after this
        // runs, including the runtime reset.
        val session = e.notebookSession ?: return@withBackgroundProgress

        try {
          JupyterServers.getInstance().getServer(session.connectionParameters).client.restart(session.sessionData.kernelId.id)
        }
        catch (t: Throwable) {
          JupyterNotification.displayAndLogError(project, t)
        }

        JupyterRuntimeService.getInstance(project).run {
          // join makes getOrCreateSession wait until clearing has finished.
          clearRuntime(editor).join()
          getOrCreateSession(notebookFile)
        }
        notebookFile.notebook.allOutputsUpdated()
      }
    }
  }

  override fun update(e: AnActionEvent) {
    super.update(e)
    // After the base check, the action stays only when a kernel state is known or a remote session
    // is being restored; otherwise it is hidden and disabled.
    if (e.presentation.isVisible && !(e.kernelState != null || e.sessionRestoring)) {
      e.presentation.isEnabledAndVisible = false
    }
  }
}
