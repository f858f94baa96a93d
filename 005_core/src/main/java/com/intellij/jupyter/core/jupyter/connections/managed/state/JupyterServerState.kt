package com.intellij.jupyter.core.jupyter.connections.managed.state

/**
 * State of a managed server. [JupyterServerFinished] is the terminal state, [JupyterServerStarted] is the only started one.
 */
sealed class JupyterServerState {

  /**
   * The when has no else branch, so adding a new subclass forces this to be updated.
   */
  val isStarted: Boolean
    get() = when (this) {
      is JupyterServerFinished -> false
      JupyterServerStarting, JupyterServerPackageInstalling, JupyterServerStopped -> false
      is JupyterServerStarted -> true
      is JupyterServerStartError -> false
    }

  /**
   * Only JupyterServerFinished is terminal, whatever its destroyed flag holds.
   */
  val isFinished: Boolean
    get() = when (this) {
      JupyterServerStopped -> false
      is JupyterServerPackageInstalling -> false
      JupyterServerStarting -> false
      is JupyterServerStarted -> false
      is JupyterServerFinished -> true
      is JupyterServerStartError -> false
    }
}
