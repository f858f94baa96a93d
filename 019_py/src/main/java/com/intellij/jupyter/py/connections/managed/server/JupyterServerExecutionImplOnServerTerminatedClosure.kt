/*
 * Reports that the managed server terminated by wrapping its handler in JupyterManagedServerExited
 * and showing that exception through the project's asynchronous exception dialog.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterManagedServerExited
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterManagedServerProcessHandler
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

internal class JupyterServerExecutionImplOnServerTerminatedClosure(
  private val project: Project,
  private val handler: JupyterManagedServerProcessHandler,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Apart from its class name, this matches the error closure call for call.
    JupyterNotification.showExceptionDialogAsync(project, JupyterManagedServerExited(handler), false)
  }
}
