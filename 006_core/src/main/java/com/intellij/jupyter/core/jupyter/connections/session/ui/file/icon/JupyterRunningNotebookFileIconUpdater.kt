package com.intellij.jupyter.core.jupyter.connections.session.ui.file.icon

import com.intellij.jupyter.core.executor.JupyterExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServerEx
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServers
import com.intellij.openapi.application.EDT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * When a session is created or deleted, the files which are bound to it are found. After that their icons
 * are updated.
 */
class JupyterRunningNotebookFileIconUpdater : JupyterExecutionListener {
  /**
   * Creation and deletion share one path.
   */
  override suspend fun sessionCreated(session: JupyterNotebookSession) = sessionUpdated(session)

  override suspend fun sessionDeleted(session: JupyterNotebookSession) = sessionUpdated(session)

  private suspend fun sessionUpdated(session: JupyterNotebookSession) {
    // if server already closed, no need to update an icon
    val server = JupyterServers.getInstance().getCachedServer(session.connectionParameters)
    // Only servers still in the cache can be looked up, so a closed server yields no update; the
    // JupyterServerEx check also rules out a null result.
    if (server !is JupyterServerEx) return

    val files = server.sessionManager.getFilesForSession(session.sessionData)
    // Icons are UI state, so the refresh of the bound files runs on the EDT after the lookup
    // finishes off it.
    withContext(Dispatchers.EDT, JupyterRunningNotebookFileIconUpdaterSessionUpdatedClosure2(session.project, files))
  }
}
