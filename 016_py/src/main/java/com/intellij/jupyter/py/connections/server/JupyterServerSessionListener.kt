/*
 * When a notebook session is deleted, asks the cached server for its connection to delete it
 * remotely too. Without a cached server nothing is sent, and a failed request is only logged at
 * info level, not rethrown.
 */
package com.intellij.jupyter.py.connections.server

import com.intellij.jupyter.core.executor.JupyterExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServer
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServers
import com.intellij.openapi.diagnostic.thisLogger

private class JupyterServerSessionListener : JupyterExecutionListener {
  override suspend fun sessionDeleted(session: JupyterNotebookSession) {
    val server: JupyterServer = JupyterServers.getInstance().getCachedServer(session.connectionParameters) ?: return
    runCatching { server.client.deleteSession(session.sessionId.id) }.onFailure {
      thisLogger().info("Failed to delete session", it)
    }
  }
}
