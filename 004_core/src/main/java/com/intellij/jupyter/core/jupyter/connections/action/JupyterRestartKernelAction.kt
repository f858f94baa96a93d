/*
 * Restarts a notebook's kernel when the user asks. The action runs in a background coroutine under
 * a progress indicator. It stops the current execution through the per-file execution manager,
 * asks that manager for a session again, and then marks all notebook outputs as updated. The
 * action is shown only while a session is active or a remote session is being restored.
 */
package com.intellij.jupyter.core.jupyter.connections.action

import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.kernel.session.restore.JupyterRestoreRemoteSessionWatch
import com.intellij.jupyter.core.fus.JupyterFeaturesCollector
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.actions.JupyterActionPresentationModifier
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.nbformat.allOutputsUpdated
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.platform.ide.progress.withBackgroundProgress

internal class JupyterRestartKernelAction : DumbAwareAction() {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val file = e.getNotebookFile() ?: return
    launchBackground {
      JupyterFeaturesCollector.onRestartKernel()

      withBackgroundProgress(project, JupyterBundle.message("jupyter.restart.kernel.action.progress.title")) {
        try {
          val manager = JupyterExecutionManager.getInstance(project, file)

          // Execution is stopped before a session is requested, and the two calls together make up
          // the restart.
          manager.killExecution()
          manager.getOrCreateSession()

          file.notebook.allOutputsUpdated()

          JupyterNotification.notifyInfo(project, JupyterBundle.message("jupyter.session.restart"), "jupyter.session.restart")
        }
        catch (t: Throwable) {
          JupyterNotification.showErrorDialog(project, t)
        }
      }
    }
  }

  override fun update(e: AnActionEvent) {
    // Starting from false keeps the action hidden if either check below throws.
    e.presentation.isEnabledAndVisible = false
    e.presentation.isEnabledAndVisible = hasActiveSession(e) || JupyterRestoreRemoteSessionWatch.getSessionRestoring(e)
    JupyterActionPresentationModifier.modifyPresentationIfRequired(this, e)
  }
}
