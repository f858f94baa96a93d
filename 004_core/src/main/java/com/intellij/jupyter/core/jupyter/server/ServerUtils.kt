/*
 * Tells whether a Jupyter server state is the finished one.
 */
package com.intellij.jupyter.core.jupyter.server

import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarting
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerState
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStopped

fun JupyterServerState.isFinished() = when (this) {
  // The when has no else branch, so adding a new state subtype breaks compilation here until it
  // gets a branch. Note that a stopped server counts as not finished.
  JupyterServerStopped, JupyterServerStarting -> false
  is JupyterServerStarted -> false
  is JupyterServerFinished -> true
}
