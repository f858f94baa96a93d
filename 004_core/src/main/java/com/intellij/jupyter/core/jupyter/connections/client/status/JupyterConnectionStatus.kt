/*
 * Closed set of connection states: not started, disposed, succeeded with an optional server
 * version, or failed carrying the exception.
 */
package com.intellij.jupyter.core.jupyter.connections.client.status

import com.intellij.openapi.util.Version

sealed interface JupyterConnectionStatus {
  object NotStarted : JupyterConnectionStatus

  object Disposed : JupyterConnectionStatus

  data class Success(val serverVersion: Version? = null) : JupyterConnectionStatus

  data class Failed(val exception: Throwable) : JupyterConnectionStatus
}
