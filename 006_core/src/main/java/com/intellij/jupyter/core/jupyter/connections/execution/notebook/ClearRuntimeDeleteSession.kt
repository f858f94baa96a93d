/*
 * Waits for a notebook's pending runtime settings, then deletes that session through the service
 * and suspends until the deletion completes.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.Deferred

internal suspend fun clearRuntimeDeleteSession(sessionDeferred: Deferred<JupyterNotebookRuntimeSettings>, receiver: JupyterRuntimeServiceImpl, file: VirtualFile) {
  try {
    val session = sessionDeferred.await()
    if (JupyterRuntimeServiceImpl.LOG.isDebugEnabled) JupyterRuntimeServiceImpl.LOG.debug("Clearing runtime for $file: disposing $session")
    receiver.delete(session).await()
  }
  catch (t: Throwable) {
    JupyterRuntimeServiceImpl.LOG.info("Failed to remove session for $file", t)
    // Any failure, including one from the await, is logged and rethrown, so a cancellation still
    // reaches the caller's coroutine.
    throw t
  }
}
