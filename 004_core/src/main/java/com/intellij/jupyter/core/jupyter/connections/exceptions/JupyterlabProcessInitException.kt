/*
 * Describes a managed Jupyter server process that failed to start, composing its dialog text on
 * demand. Both message and customShowErrorToUser call errorMessage, so every read logs the cause
 * again and reflects the handler's exit code and error data at that moment.
 */
package com.intellij.jupyter.core.jupyter.connections.exceptions

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterManagedServerProcessHandler
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts

class JupyterlabProcessInitException(
  val project: Project,
  val handler: JupyterManagedServerProcessHandler?,
  cause: Throwable?
) : JupyterExecutionException(cause) {

  override val message: String
    get() = errorMessage()

  override suspend fun customShowErrorToUser(): Boolean {
    JupyterNotification.showErrorMessageDialog(project, errorMessage())
    return true
  }

  @NlsContexts.DialogMessage
  private fun errorMessage(): String {
    cause?.let { Logger.getInstance(JupyterlabProcessInitException::class.java).warn("Jupyter error", it) }
    // The header uses the exit-code message when the handler reports one, and otherwise the
    // generic start-failure message.
    val header = handler?.exitCode?.let {
      JupyterBundle.message("jupyter.managed.server.process.exited.with.code", it)
    } ?: JupyterBundle.message("jupyter.managed.server.failed.to.start")
    // Null parts are skipped, and trimEnd drops trailing blank text.
    return listOfNotNull(
      header,
      cause?.message,
      handler?.collectErrorData()
    ).joinToString("\n").trimEnd()
  }
}
