/*
 * Sealed root of the managed server states; isStarted is true for starting and started and false
 * for every other state.
 */
package com.intellij.jupyter.core.jupyter.connections.managed.state

internal sealed class JupyterServerState {
  val isStarted: Boolean
    get() = when (this) {
      is JupyterServerFinished, JupyterServerPackageInstalling, JupyterServerStopped -> false
      is JupyterServerStarted -> true
      is JupyterServerStartError -> false
      is JupyterServerStarting -> true
    }
}
