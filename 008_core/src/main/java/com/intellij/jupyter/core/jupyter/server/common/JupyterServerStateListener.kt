/*
 * Callback that receives each new state of a managed server.
 */
package com.intellij.jupyter.core.jupyter.server.common

import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerState

fun interface JupyterServerStateListener {
  fun stateChanged(newState: JupyterServerState)
}
