/*
 * Application-wide cache that keeps one JupyterServer per distinct set of connection parameters
 * and creates it through JupyterServersFactory on first request. Notebook-file lookups first
 * resolve parameters from the file's connection config, then consult the map. Each created server
 * is registered as a Disposer child of this service. A settings listener evicts and disposes the
 * servers whose parameters carry the config id of a removed or updated connection. Map changes in
 * the lookup and eviction paths run under syncObj, and servers are disposed only after the lock is
 * released.
 */
package com.intellij.jupyter.core.jupyter.connections.server

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.listeners.JupyterConnectionSettingsListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import org.jetbrains.annotations.VisibleForTesting
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.APP)
class JupyterServers : Disposable {
  companion object {
    fun getInstance(): JupyterServers = service()
  }

  private val syncObj = Object()

  /**
   * reset copies this map outside syncObj, and dispose clears it without the lock; the concurrent
   * map tolerates those unlocked accesses.
   */
  private val servers: MutableMap<JupyterConnectionParameters, JupyterServer> = ConcurrentHashMap()

  val handler = object : JupyterConnectionSettingsListener {
    override fun connectionRemoved(config: JupyterServerConfig) {
      removeServer(config)
    }

    override fun connectionUpdated(old: JupyterServerConfig, new: JupyterServerConfig) {
      // An update evicts the servers built from the old config, so the next getOrCreateServer
      // builds fresh ones from the new settings.
      removeServer(old)
    }
  }

  init {
    // connect(this) ties the subscription to this service, so it ends when the service is
    // disposed.
    ApplicationManager.getApplication().messageBus.connect(this).subscribe(JupyterConnectionSettingsManager.JUPYTER_CONFIGS_TOPIC, handler)
  }

  override fun dispose() {
    // This only empties the map; Disposer disposes the servers themselves as children registered
    // in getOrCreateServer.
    servers.clear()
  }

  fun getCachedServer(project: Project, notebookFile: BackedNotebookVirtualFile): JupyterServer? {
    synchronized(syncObj) {
      val connectionParameters = getConnectionParameters(project, notebookFile) ?: return null
      // synchronized is reentrant, so calling the parameter-based overload while already holding
      // syncObj does not deadlock.
      return getCachedServer(connectionParameters)
    }
  }

  fun getOrCreateServer(project: Project, notebookFile: BackedNotebookVirtualFile): JupyterServer? {
    synchronized(syncObj) {
      val connectionParameters = getConnectionParameters(project, notebookFile) ?: return null
      return getOrCreateServer(connectionParameters)
    }
  }

  fun getCachedServer(connectionParameters: JupyterConnectionParameters): JupyterServer? {
    synchronized(syncObj) {
      return servers[connectionParameters]
    }
  }

  fun getOrCreateServer(connectionParameters: JupyterConnectionParameters): JupyterServer {
    synchronized(syncObj) {
      // Running getOrPut under syncObj makes the check and the insert one step, so callers with
      // equal parameters share one instance and the factory runs once per key.
      return servers.getOrPut(connectionParameters) {
        JupyterServersFactory.create(connectionParameters).also {
          Disposer.register(this@JupyterServers, it)
        }
      }
    }
  }

  @VisibleForTesting
  fun reset() {
    val removeServers = servers.toList()

    synchronized(syncObj) {
      for ((key, _) in removeServers) {
        servers.remove(key)
      }
    }

    for ((_, server) in removeServers) {
      // Dispose outside the lock
      Disposer.dispose(server)
    }
  }

  private fun removeServer(config: JupyterServerConfig) {
    val removeServers = synchronized(syncObj) {
      // Matching is by configId, so every cached key built from that config is evicted. mapNotNull
      // drops keys whose entry was already gone.
      val remove = servers.keys.filter { it.configId == config.id }
      remove.mapNotNull {
        servers.remove(it)
      }
    }

    for (server in removeServers) {
      // Dispose outside the lock
      Disposer.dispose(server)
    }
  }

  private fun getConnectionParameters(project: Project, notebookVirtualFile: BackedNotebookVirtualFile): JupyterConnectionParameters? {
    val settingsManager = JupyterConnectionSettingsManager.getInstance()
    // The config is non-null here; a null from getConnectionParameters makes both file-based
    // lookups return null.
    val settings = settingsManager.getConfigForVirtualFileOrDefault(notebookVirtualFile, project)
    return settings.getConnectionParameters(project, notebookVirtualFile)
  }
}
