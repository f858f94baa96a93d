/*
 * Checks, before a task starts, that its notebook has a Jupyter session, getting or creating one
 * through the execution manager. The boolean result tells whether a session is available.
 */
package com.intellij.jupyter.core.jupyter.connections.session

import com.intellij.jupyter.core.executor.JupyterExecutionListener
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.executor.task.JupyterNotKernelTask
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.openapi.diagnostic.Logger
import kotlin.coroutines.cancellation.CancellationException

class JupyterSessionStartListener : JupyterExecutionListener {
  override suspend fun taskWillBeStarted(task: JupyterExecutionTask): Boolean {
    // Tasks that need no kernel pass without any session work.
    if (task is JupyterNotKernelTask) return true

    // Without a project no execution manager can be looked up, so the result is false.
    val project = task.project ?: return false

    return try {
      val session = JupyterExecutionManager.getInstance(project, task.notebookVirtualFile).getOrCreateSession()
      session != null
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (t: Throwable) {
      // Other failures are logged, shown in an exception dialog scheduled through launchEdt, and
      // give false.
      Logger.getInstance(JupyterSessionStartListener::class.java).warn("Failed to create Jupyter session", t)
      launchEdt {
        JupyterNotification.showExceptionDialog(project, t)
      }
      false
    }
  }
}
