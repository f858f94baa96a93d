/*
 * Tears down a notebook file's runtime by waiting for its pending executions to be cancelled, then
 * for its session settings, and passing those settings to the service for deletion. Any failure is
 * logged at info level and rethrown.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class JupyterRuntimeServiceImplClearRuntimeAsyncDeleteSessionDeferredClosure(
  private val cancelExecutionsDeferred: Deferred<Unit>,
  private val sessionDeferred: Deferred<JupyterNotebookRuntimeSettings>,
  private val service: JupyterRuntimeServiceImpl,
  private val file: VirtualFile,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      // Cancellation is awaited first so that executions stop before the session they run in is
      // deleted.
      cancelExecutionsDeferred.await()
      val settings = sessionDeferred.await()

      JupyterRuntimeServiceImpl.LOG.debug { "Clearing runtime for $file: disposing $settings" }
      service.delete(settings)
    } catch (e: Throwable) {
      JupyterRuntimeServiceImpl.LOG.info("Failed to remove session for $file", e)

      throw e
    }
  }
}
