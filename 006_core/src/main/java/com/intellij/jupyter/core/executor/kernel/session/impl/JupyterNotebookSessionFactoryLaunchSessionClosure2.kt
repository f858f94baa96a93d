/*
 * Holds a kernel spec and session startup options so that a later suspendable call can open a
 * session on whichever JupyterClient it is handed.
 */
package com.intellij.jupyter.core.executor.kernel.session.impl

import com.intellij.jupyter.core.jupyter.connections.client.JupyterClient
import com.intellij.jupyter.core.jupyter.connections.session.JupyterSessionData
import com.intellij.jupyter.core.jupyter.connections.session.SessionStartupOptionsImpl
import com.intellij.jupyter.core.jupyter.nbformat.JupyterKernelSpec

internal class JupyterNotebookSessionFactoryLaunchSessionClosure2(
  private val kernel: JupyterKernelSpec,
  private val startupOptions: SessionStartupOptionsImpl,
) : suspend (JupyterClient) -> JupyterSessionData {
  override suspend fun invoke(client: JupyterClient): JupyterSessionData {
    // The kernel is picked by name alone, and the notebook path is passed as a string.
    return client.createSession(startupOptions.project, kernel.name, startupOptions.notebookPath.toString())
  }
}
