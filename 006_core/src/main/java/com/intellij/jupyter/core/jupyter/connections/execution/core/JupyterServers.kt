/*
 * Declares the application service that hands out servers and resets them. It also defines an
 * application-level message-bus topic through which listeners learn about each newly registered
 * server.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.util.messages.Topic

/**
 * Keeps Jupyter servers by their connection parameters.
 */
interface JupyterServers : Disposable {
  fun getServer(connectionParameters: JupyterConnectionParameters): JupyterServer
  fun reset()

  interface Listener {
    fun created(connectionParameters: JupyterConnectionParameters, jupyterServer: JupyterServer)

    companion object {
      @Topic.AppLevel
      @JvmField
      val TOPIC: Topic<Listener> = createTopic()

      private fun createTopic(): Topic<Listener> {
        // The topic is named after the listener interface's canonical class name.
        return Topic.create(Listener::class.java.canonicalName, Listener::class.java)
      }
    }
  }

  companion object {
    /**
     * Returns the application-level service registered for this interface.
     */
    fun getInstance(): JupyterServers = service()
  }
}
