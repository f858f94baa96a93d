/*
 * Builds a JupyterLab server from connection parameters. It owns a client, a session manager and a
 * server path provider, each registered with Disposer as a child, so disposing the server disposes
 * them. Both server path members delegate to that provider.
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
 * Represents the actual server environment, and exposes methods to interact with it.
 */
class JupyterlabServer(
  override val connectionParameters: JupyterConnectionParameters,
) : JupyterServerEx() {
  override val client: JupyterClientImpl = JupyterClientImpl(connectionParameters)
    .also { Disposer.register(this, it) }

  override val sessionManager: JupyterSessionManager = JupyterSessionManager(this).also { Disposer.register(this, it) }

  val serverPathProvider: JupyterServerPathProvider = JupyterServerPathProvider(connectionParameters)
    .also { Disposer.register(this, it) }

  /**
   * Needs a project to compute the path when it is not yet known; the result may be null.
   */
  override suspend fun getOrCalculateServerPath(project: Project): Path? {
    return serverPathProvider.getOrCalculate(project)
  }

  /**
   * Reads only what the provider already holds, with no project to compute from.
   */
  override val cachedServerPath: Path?
    get() = serverPathProvider.getCachedServerPath()
}
