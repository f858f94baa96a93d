/*
 * Registers a JupyterKernelInputListener on every newly created notebook session, so kernel input
 * requests on that session open an input dialog.
 */
package com.intellij.jupyter.core.executor.kernel.session.input

import com.intellij.jupyter.core.executor.JupyterExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession

internal class InputRequestSessionListener : JupyterExecutionListener {
  override suspend fun sessionCreated(session: JupyterNotebookSession) {
    val callback = JupyterKernelInputListener(session)
    session.registerCallback(callback)
  }
}
