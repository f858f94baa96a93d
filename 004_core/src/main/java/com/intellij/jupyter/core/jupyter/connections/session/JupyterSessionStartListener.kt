/*
 * Gets or creates the kernel session for a notebook before an execution task starts. Tasks that
 * need no kernel pass straight through. Other tasks return true only once the session exists. If
 * there is no project, false is returned. If session setup fails, the error is shown and false is
 * returned.
 */
package com.intellij.jupyter.core.jupyter.connections.session

import com.intellij.jupyter.core.executor.JupyterExecutionListener
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.executor.task.JupyterNotKernelTask
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.py.jupyterConsole.JupyterConsoleKernelCellTask
import kotlin.coroutines.cancellation.CancellationException

class JupyterSessionStartListener : JupyterExecutionListener {
  override suspend fun taskWillBeStarted(task: JupyterExecutionTask): Boolean {
    // Tasks that need no kernel go ahead without touching any session.
    if (task is JupyterNotKernelTask) return true
    // Without a project no execution manager can be looked up, so false is returned.
    val project = task.project ?: return false

    try {
      // A console's cell runs on the session of the notebook the console is attached to.
      val notebook = (task as? JupyterConsoleKernelCellTask)?.attachedNotebookVirtualFile ?: task.notebookVirtualFile
      val manager = JupyterExecutionManager.getInstance(project, notebook)
      manager.getOrCreateSession()

      return true
    } catch (e: CancellationException) {
      throw e
    } catch (e: Throwable) {
      JupyterNotification.showExceptionDialog(project, e)
      return false
    }
  }
}
