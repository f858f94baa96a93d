/*
 * Restarts the kernel of the notebook in the current editor. It first sets executing to false on
 * every cell from computeCells and synchronously notifies JupyterRestartKernelListener subscribers
 * on the application bus. It then restarts the session's kernel client in a background task under
 * a non-cancellable progress title, and rebuilds the runtime. A failed restart is shown and
 * logged, but the runtime is still cleared and a session requested again.
 */
package com.intellij.jupyter.core.jupyter.connections.action

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.actions.JupyterEditorActionBase
import com.intellij.jupyter.core.jupyter.editor.actions.JupyterActionPresentationModifier
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.helper.jupyterEditor
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.platform.ide.progress.withBackgroundProgress

class JupyterRestartKernelAction : JupyterEditorActionBase() {
  override fun actionPerformed(e: AnActionEvent) {
    val editor = e.dataContext.jupyterEditor ?: return
    val project = editor.project ?: return
    val jupyterFile = editor.notebookFileOrNull ?: return
    jupyterFile.notebook.computeCells().forEach {
      it.executing = false
    }

    ApplicationManager.getApplication().messageBus.syncPublisher(JupyterRestartKernelListener.TOPIC).inActionPerformed(jupyterFile)

    // The session is taken from the event before launchBackground, so the background block never
    // touches the event itself.
    val notebookSession = e.notebookSession
    launchBackground {
      withBackgroundProgress(project, JupyterBundle.message("jupyter.restart.kernel.action.progress.title"), cancellable = false) {
        // The session is read while the action runs; if none exists, nothing is restarted and
        // the runtime is not recreated.
        val session = notebookSession ?: return@withBackgroundProgress
        try {
          session.kernelClient.restart()
        }
        catch (t: Throwable) {
          // The error is reported and not rethrown, so the runtime reset below still runs after a
          // failed restart.
          JupyterNotification.displayAndLogError(project, t)
        }

        // clearRuntime drops the editor's current runtime first; getOrCreateSession then asks for
        // a session for the same file.
        JupyterRuntimeService.getInstance(project).run {
          clearRuntime(editor)
          getOrCreateSession(jupyterFile)
        }
      }
    }
  }

  override fun update(e: AnActionEvent) {
    // The action shows only when the event carries a kernel state; the presentation modifier may
    // then adjust it further.
    e.presentation.isEnabledAndVisible = e.kernelState != null
    JupyterActionPresentationModifier.modifyPresentationIfRequired(this, e)
  }
}
