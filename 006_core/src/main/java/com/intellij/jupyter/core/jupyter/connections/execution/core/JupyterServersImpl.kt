/*
 * Caches one server per set of connection parameters in a concurrent map. Each cached server is
 * registered as a disposable child of this service and announced on the listener topic. All of
 * them are disposed on reset or when the service itself is disposed.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap

class JupyterServersImpl : JupyterServers {
  private val servers: MutableMap<JupyterConnectionParameters, JupyterServer> = ConcurrentHashMap()

  override fun getServer(connectionParameters: JupyterConnectionParameters): JupyterServer {
    // A new server is built on every call; when another is already mapped, putIfAbsent returns
    // that one, and the fresh instance is neither registered nor announced.
    val newInstance = JupyterServersFactory.create(connectionParameters)
    return servers.putIfAbsent(connectionParameters, newInstance)
           ?: newInstance.also { serverStatus ->
             Disposer.register(this, serverStatus)
             ApplicationManager.getApplication().messageBus.syncPublisher(JupyterServers.Listener.TOPIC).created(connectionParameters, serverStatus)
           }
  }

  override fun reset() {
    // iterate over a snapshot so that servers can be removed while disposing
    servers.toList().forEach { (key, server) ->
      servers.remove(key)
      // Each entry leaves the map before it is disposed, so getServer stops returning a server
      // that is being torn down.
      Disposer.dispose(server)
    }

  }

  override fun dispose() {
    reset()
  }
}
