/*
 * Keeps one application-level JupyterServer per set of connection parameters, creating each on
 * first request and registering it with Disposer as a child of this service. A settings listener
 * subscribed on the message bus drops and disposes every server whose parameters carry the id of a
 * removed or updated config, so the next getServer call builds a fresh one. Map changes happen
 * under syncObj, while disposal of removed servers runs after the lock is released.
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
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.annotations.VisibleForTesting

@Service(Service.Level.APP)
class JupyterServers : Disposable {
  private val syncObj = Any()

  // Server will disposed on canceling config
  private val servers: MutableMap<JupyterConnectionParameters, JupyterServer> = ConcurrentHashMap()

  val handler: JupyterConnectionSettingsListener = object : JupyterConnectionSettingsListener {
    override fun connectionRemoved(config: JupyterServerConfig) {
      removeServer(config)
    }

    override fun connectionUpdated(old: JupyterServerConfig, new: JupyterServerConfig) {
      // Only the old config's servers are dropped; a server for the new config is created on the
      // next request.
      removeServer(old)
    }
  }

  init {
    // Passing this as the parent ends the subscription when the service is disposed.
    ApplicationManager.getApplication().messageBus.connect(this)
      .subscribe(JupyterConnectionSettingsManager.JUPYTER_CONFIGS_TOPIC, handler)
  }

  override fun dispose() {
    // Only empties the map; the servers themselves were registered as Disposer children of this
    // service.
    servers.clear()
  }

  fun getServer(connectionParameters: JupyterConnectionParameters): JupyterServer = synchronized(syncObj) {
    // Doing getOrPut inside the lock means concurrent callers with equal parameters get the same
    // instance, and the factory runs once per key.
    servers.getOrPut(connectionParameters) {
      JupyterServersFactory.create(connectionParameters).also { Disposer.register(this, it) }
    }
  }

  fun getCachedServer(connectionParameters: JupyterConnectionParameters): JupyterServer? = synchronized(syncObj) {
    servers[connectionParameters]
  }

  /**
   * Remove all servers
   */
  @VisibleForTesting
  fun reset() {
    val removeServers = servers.toList()
    synchronized(syncObj) {
      removeServers.forEach {
        servers.remove(it.first)
      }
    }
    removeServers.forEach {
      Disposer.dispose(it.second)
    }
  }

  private fun removeServer(config: JupyterServerConfig) {
    // Matching on configId alone removes every cached server for that config, whatever its other
    // parameters; mapNotNull skips keys that another call already removed.
    val servers = synchronized(syncObj) {
      servers.keys
        .filter { it.configId == config.id }
        .mapNotNull { servers.remove(it) }
    }
    servers.forEach {
      Disposer.dispose(it)
    }
  }

  companion object {
    fun getInstance(): JupyterServers {
      return service()
    }
  }
}
