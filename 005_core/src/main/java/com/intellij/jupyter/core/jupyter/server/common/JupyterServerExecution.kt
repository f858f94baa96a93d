/*
 * Contract for a running Jupyter server, whether the IDE manages it or it was started elsewhere.
 * Callers await connectionDeferred for the connection parameters, follow state through listeners,
 * and end the server with stopOrDetach. The Listener topic announces when a managed server starts
 * and stops.
 */
package com.intellij.jupyter.core.jupyter.server.common

import com.intellij.ide.ProcessCloseConfirmation
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerState
import com.intellij.util.messages.Topic
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job

/**
 * Represents an executed Jupyter server, either managed by IDEA or started outside of it.
 */
interface JupyterServerExecution {
  val connectionDeferred: Deferred<JupyterConnectionParameters>

  val state: JupyterServerState

  fun stopOrDetach(decision: ProcessCloseConfirmation): Job

  fun addStateListener(listener: JupyterServerStateListener)

  interface Listener {
    fun managedServerStarted(jupyterServerExecution: JupyterServerExecution, connectionParameters: JupyterConnectionParameters)
    fun managedServerStopped(jupyterServerExecution: JupyterServerExecution)

    companion object {
      // With BroadcastDirection.NONE, an event stays on the bus it was published to and does not
      // reach parent or child buses.
      @JvmField
      val TOPIC: Topic<Listener> = Topic(Listener::class.java, Topic.BroadcastDirection.NONE)
    }
  }
}
