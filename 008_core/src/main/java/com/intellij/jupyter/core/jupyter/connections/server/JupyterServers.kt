/*
 * Keeps one application-wide cache of Jupyter servers keyed by connection parameters. Each server
 * is created through JupyterServersFactory on first request and registered as a Disposer child of
 * this service. A listener on connection settings drops and disposes the servers of a removed or
 * changed config. Lookup, creation and removal share one lock, and disposal runs after that lock
 * is released.
 */
package com.intellij.jupyter.core.jupyter.connections.server

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.listeners.JupyterConnectionSettingsListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Disposer
import org.jetbrains.annotations.VisibleForTesting
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.APP)
class JupyterServers : Disposable {
  private val syncObj: Any = Any()
  private val servers: MutableMap<JupyterConnectionParameters, JupyterServer> = ConcurrentHashMap()

  val handler: JupyterConnectionSettingsListener = object : JupyterConnectionSettingsListener {
    override fun connectionRemoved(config: JupyterServerConfig) {
      removeServer(config)
    }

    // Only the servers of the old config are dropped; the next getServer call creates a server for
    // the new config.
    override fun connectionUpdated(old: JupyterServerConfig, new: JupyterServerConfig) {
      removeServer(old)
    }
  }

  init {
    val messageBus = ApplicationManager.getApplication().messageBus
    messageBus.connect(this).subscribe(JupyterConnectionSettingsManager.JUPYTER_CONFIGS_TOPIC, handler)
  }

  override fun dispose() {
    servers.clear()
  }

  fun getCachedServer(connectionParameters: JupyterConnectionParameters): JupyterServer? {
    synchronized(syncObj) {
      return find(connectionParameters)
    }
  }

  fun getServer(connectionParameters: JupyterConnectionParameters): JupyterServer {
    synchronized(syncObj) {
      // A cached server that matches on configId and httpParams is reused even when the rest of
      // the key differs. On a miss, getOrPut stores the new server under the full key. The factory
      // throws if no extension accepts the parameters.
      return find(connectionParameters) ?: servers.getOrPut(connectionParameters) {
        JupyterServersFactory.create(connectionParameters).also { Disposer.register(this, it) }
      }
    }
  }

  /**
   * The server of the same config and address: a login changes what the key's auth handler holds (the password or token it
   * remembers, the hub user), and with it the key's equality, so the session's server and the remote files' share one client.
   */
  private fun find(connectionParameters: JupyterConnectionParameters): JupyterServer? =
    servers.entries.firstOrNull { it.key.configId == connectionParameters.configId && it.key.httpParams == connectionParameters.httpParams }?.value

  @VisibleForTesting
  fun reset() {
    val removeServers = servers.toList()
    // Only the snapshotted entries are removed under the lock, and they are disposed after the
    // lock is released.
    synchronized(syncObj) { removeServers.forEach { servers.remove(it.first) }}
    removeServers.forEach { Disposer.dispose(it.second) }
  }

  private fun removeServer(config: JupyterServerConfig) {
    synchronized(syncObj) {
      servers.keys
        .filter { it.configId == config.id }
        .mapNotNull { servers.remove(it) }
    }
      .forEach { Disposer.dispose(it) }
  }

  companion object {
    fun getInstance(): JupyterServers {
      return service()
    }
  }
}
