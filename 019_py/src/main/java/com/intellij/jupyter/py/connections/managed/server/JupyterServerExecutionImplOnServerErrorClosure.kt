/*
 * Reports a managed server error by wrapping the handler in JupyterManagedServerExited and showing
 * it in the project's asynchronous exception dialog.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterManagedServerExited
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterManagedServerProcessHandler
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

internal class JupyterServerExecutionImplOnServerErrorClosure(
  private val project: Project,
  private val handler: JupyterManagedServerProcessHandler,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // This builds the same exception as the termination closure, so errors and terminations
    // produce the same dialog.
    JupyterNotification.showExceptionDialogAsync(project, JupyterManagedServerExited(handler), false)
  }
}
