/*
 * Suspending exception callback for a debug process: it destroys the process handler when one
 * exists, then displays and logs the error for the process's project.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.jupyter.core.jupyter.notification.JupyterNotification

internal class JupyterDebugProcessConnectTaskClosure(private val process: JupyterDebugProcess) : suspend (Exception) -> Unit {

  override suspend fun invoke(e: Exception) {
    val handler = process.doGetProcessHandler()

    handler?.destroyProcess()

    JupyterNotification.displayAndLogError(process.project, e)
  }
}
