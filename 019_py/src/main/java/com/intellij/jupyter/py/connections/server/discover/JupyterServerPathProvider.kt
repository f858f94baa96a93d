/*
 * Caches the local filesystem root of a Jupyter server connection and resolves it lazily.
 * getOrCalculate returns the configured workspace root if there is one. Otherwise it asks the
 * project's local server discoverer once, using the connection URI, and remembers the result even
 * when that result is null. A subscription to connection status changes lasts as long as this
 * disposable. It clears the discovered flag for this connection only, so the next call tries
 * discovery again.
 */
package com.intellij.jupyter.py.connections.server.discover

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.client.JupyterConnectionEvents
import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.nio.file.Path

class JupyterServerPathProvider(val connectionParameters: JupyterConnectionParameters) : Disposable.Default {
  private var cachedLocalPath: Path? = connectionParameters.localWorkspaceRootPath
  private var isDiscoveredAlready = false

  /**
   * Reads only the cache and never triggers discovery.
   */
  fun getCachedServerPath(): Path? {
    return cachedLocalPath
  }

  suspend fun getOrCalculate(project: Project): Path? {
    if (cachedLocalPath != null) return cachedLocalPath
    // A null result from an earlier lookup is returned without retrying until a status change for
    // this connection resets the flag.
    if (isDiscoveredAlready) return cachedLocalPath

    cachedLocalPath = connectionParameters.localWorkspaceRootPath ?: JupyterLocalServerDiscoverer.getInstance(project)
      .getDiscovered(connectionParameters.uri)
      ?.path
    isDiscoveredAlready = true
    return cachedLocalPath
  }

  init {
    JupyterConnectionEvents.subscribeOnConnectionStatusChange(this, object : JupyterConnectionEvents {
      override fun connectionStatusChanged(
        connectionParameters: JupyterConnectionParameters,
        newStatus: JupyterConnectionStatus,
      ) {
        // Events for other connections are skipped, using the equality of
        // JupyterConnectionParameters.
        if (connectionParameters != this@JupyterServerPathProvider.connectionParameters) return
        isDiscoveredAlready = false
      }
    })
  }
}
