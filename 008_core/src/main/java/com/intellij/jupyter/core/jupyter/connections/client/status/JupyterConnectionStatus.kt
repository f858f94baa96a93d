/*
 * Connection state is one of three cases: not started, success with an optional server version, or
 * failure holding its cause.
 */
package com.intellij.jupyter.core.jupyter.connections.client.status

import com.intellij.openapi.util.Version

sealed interface JupyterConnectionStatus {
  object NotStarted : JupyterConnectionStatus
  data class Success(val serverVersion: Version? = null) : JupyterConnectionStatus
  data class Failed(val exception: Throwable) : JupyterConnectionStatus
}
