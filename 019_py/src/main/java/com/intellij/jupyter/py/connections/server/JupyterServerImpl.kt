/*
 * Default Jupyter server that builds a client, a session manager and a server-path provider from
 * one set of connection parameters. Each is registered with Disposer under this server, so
 * disposing the server disposes them too. Both server-path members hand off to the path provider.
 */
package com.intellij.jupyter.py.connections.server

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.client.JupyterClientImpl
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServerEx
import com.intellij.jupyter.core.jupyter.connections.session.JupyterSessionManager
import com.intellij.jupyter.py.connections.server.discover.JupyterServerPathProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

import java.nio.file.Path

/**
 * [JupyterServer] implementation with the default behavior
 */
class JupyterServerImpl(
  override val connectionParameters: JupyterConnectionParameters
) : JupyterServerEx() {
  override val client: JupyterClientImpl = JupyterClientImpl(connectionParameters)
    .also { Disposer.register(this, it) }

  /**
   * This receives `this` while construction is still running. Property initializers run in order,
   * so the client already exists here but the path provider does not yet.
   */
  override val sessionManager = JupyterSessionManager(this).also {
    Disposer.register(this, it)
  }

  val serverPathProvider: JupyterServerPathProvider = JupyterServerPathProvider(connectionParameters)
    .also { Disposer.register(this, it) }

  override suspend fun getOrCalculateServerPath(project: Project): Path? {
    return serverPathProvider.getOrCalculate(project)
  }

  override val cachedServerPath: Path?
    get() = serverPathProvider.getCachedServerPath()
}
