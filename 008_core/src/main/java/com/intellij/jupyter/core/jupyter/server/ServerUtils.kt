/*
 * Helper that tells whether a managed server state is the final one.
 */
package com.intellij.jupyter.core.jupyter.server

import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarting
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerState
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStopped

/**
 * The when has no else branch, so it compiles only while these four cases cover every state; a new
 * state must be added here.
 */
fun JupyterServerState.isFinished() = when (this) {
  JupyterServerStopped -> false
  JupyterServerStarting -> false
  is JupyterServerStarted -> false
  JupyterServerFinished -> true
}
