/*
 * Awaits a pending runtime-settings result for a notebook file, then asks the runtime service to
 * delete those settings and waits for the deletion to finish; any failure along the way is logged
 * with the file and rethrown.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class JupyterRuntimeServiceImplClearRuntimeAsyncDeleteSessionDeferredClosure(
    private val sessionDeferred: Deferred<JupyterNotebookRuntimeSettings>,
    private val service: JupyterRuntimeServiceImpl,
    private val file: VirtualFile,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val notebookRuntimeSettings = sessionDeferred.await()
            JupyterRuntimeServiceImpl.LOG.debug { "Clearing runtime for $file: disposing $notebookRuntimeSettings" }
            service.delete(notebookRuntimeSettings).await()
        }
        catch (e: Throwable) {
            JupyterRuntimeServiceImpl.LOG.info("Failed to remove session for $file", e)
            // Rethrowing after logging keeps errors and coroutine cancellation visible to the
            // caller.
            throw e
        }
    }
}
