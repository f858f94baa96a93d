/*
 * A closed set of managed server states with one started class and three singleton objects.
 */
package com.intellij.jupyter.core.jupyter.connections.managed.state

/**
 * State of a managed Jupyter server.
 */
sealed class JupyterServerState {
  val isStarted: Boolean
    get() = when (this) {
      is JupyterServerStarted -> true
      // With no else branch, adding a subclass breaks compilation until it is listed here.
      JupyterServerFinished,
      JupyterServerStarting,
      JupyterServerStopped -> false
    }
}
