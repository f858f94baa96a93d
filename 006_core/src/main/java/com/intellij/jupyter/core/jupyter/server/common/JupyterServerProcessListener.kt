/*
 * Declares an application-level message bus topic for Jupyter server start and stop events; both
 * callbacks have empty default bodies, so subscribers override only the ones they need.
 */
package com.intellij.jupyter.core.jupyter.server.common

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.util.messages.Topic

/**
 * Start and stop events of Jupyter servers
 */
interface JupyterServerProcessListener {
  companion object {
    @JvmField
    @Topic.AppLevel
    val TOPIC: Topic<JupyterServerProcessListener> = Topic(
      JupyterServerProcessListener::class.java, Topic.BroadcastDirection.NONE)
  }


  fun serverStarted(jupyterServerExecution: JupyterServerExecution, connectionParameters: JupyterConnectionParameters) {}
  fun serverStopped(config: JupyterRuntimeManagedServerInfo, isDestroyed: Boolean) {}
}
