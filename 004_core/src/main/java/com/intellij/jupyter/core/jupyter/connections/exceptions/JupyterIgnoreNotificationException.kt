/*
 * Suppresses the base error dialog but still returns true.
 */
package com.intellij.jupyter.core.jupyter.connections.exceptions

class JupyterIgnoreNotificationException(): JupyterExecutionException() {
  override suspend fun customShowErrorToUser(): Boolean {
    return true
  }
}
