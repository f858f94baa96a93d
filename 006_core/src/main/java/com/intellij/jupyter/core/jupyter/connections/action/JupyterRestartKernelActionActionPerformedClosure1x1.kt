/*
 * Coroutine body that restarts a notebook's kernel. It stops current execution through the
 * execution manager, obtains a session again, and marks all notebook outputs as updated. It then
 * shows an info notification, and any failure along the way is reported in an exception dialog.
 */
package com.intellij.jupyter.core.jupyter.connections.action

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.nbformat.allOutputsUpdated
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/**
 * Stops current kernel and restarts it
 */
internal class JupyterRestartKernelActionActionPerformedClosure1x1(private val project: Project,
                                                                   private val file: BackedNotebookVirtualFile) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      val manager = JupyterExecutionManager.getInstance(project, file)
      // This runs before getOrCreateSession, so that call does not simply return the session that
      // was running.
      manager.killExecution()

      manager.getOrCreateSession() // restart kernel

      // Outputs are flagged as updated once the new session exists.
      file.notebook.allOutputsUpdated()

      JupyterNotification.notifyInfo(project, JupyterBundle.message("jupyter.session.restart"), "jupyter.session.restart")
    }
    catch (t: Throwable) {
      // Any Throwable from an earlier step skips the rest and is shown as a dialog instead of
      // propagating out of the coroutine.
      JupyterNotification.showExceptionDialogAsync(project, t)
    }
  }
}
