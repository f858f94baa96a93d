/*
 * Lets plugins supply the way a running kernel session is interrupted: handlers register under an
 * extension point, and the companion's interrupt passes the session to the first handler whose
 * isApplicable accepts it.
 */
package com.intellij.jupyter.core.jupyter.connections.action

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.openapi.extensions.ExtensionPointName

interface JupyterKernelInterruptHandler {
  fun isApplicable(session: JupyterNotebookSession): Boolean

  suspend fun interrupt(session: JupyterNotebookSession)

  companion object {
    val EP_NAME =
      ExtensionPointName.create<JupyterKernelInterruptHandler>("com.intellij.jupyter.core.jupyter.connections.execution.core.jupyterKernelInterruptHandler")

    suspend fun interrupt(session: JupyterNotebookSession) {
      // Handlers are checked in extension-list order, and if none accepts the session, error
      // throws an IllegalStateException that names the session id.
      EP_NAME.extensionList.firstOrNull { it.isApplicable(session) }?.interrupt(session) ?: error("No applicable Jupyter kernel interrupt handler found for ${session.sessionId}")
    }
  }
}
