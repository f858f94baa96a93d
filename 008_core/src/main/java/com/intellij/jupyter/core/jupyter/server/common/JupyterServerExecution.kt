/*
 * Handle to one running managed Jupyter server. Callers can read its current state and await its
 * connection parameters. They can also stop it or watch state changes. Start and stop are also
 * broadcast on an application-level message bus topic.
 */
package com.intellij.jupyter.core.jupyter.server.common

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerState
import com.intellij.util.messages.Topic
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlin.jvm.JvmField

interface JupyterServerExecution {
  val state: JupyterServerState

  /**
   * Completes once the server is reachable, giving the parameters needed to connect.
   */
  val connectionDeferred: Deferred<JupyterConnectionParameters>

  /**
   * The returned Job lets callers wait until stopping has finished.
   */
  fun stopServer(): Job

  fun addStateListener(listener: JupyterServerStateListener)

  interface Listener {
    fun managedServerStarted(jupyterServerExecution: JupyterServerExecution, connectionParameters: JupyterConnectionParameters)
    fun managedServerStopped(jupyterServerExecution: JupyterServerExecution)

    companion object {
      // Application-wide topic; with BroadcastDirection.NONE, messages are not passed on to parent
      // or child buses.
      @Topic.AppLevel
      @JvmField
      val TOPIC = Topic(Listener::class.java, Topic.BroadcastDirection.NONE)
    }
  }
}
