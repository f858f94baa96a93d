package com.intellij.jupyter.core.jupyter.connections.exceptions

import com.intellij.jupyter.core.jupyter.JupyterBundle

/**
 * Exception for a failed process start; it shows no message to the user by itself.
 */
class JupyterProcessStartException(throwable: Throwable) : JupyterExecutionException(JupyterBundle.message("dialog.message.start.process.failed"), throwable) {
  /**
   * Returns false and shows nothing, though message still holds the start-failure text.
   */
  override suspend fun customShowErrorToUser(): Boolean {
    return false
  }
}
