/*
 * Tracks the asynchronous teardown of each notebook file's session, so that a new session can wait
 * for the old one to finish first. clearRuntime starts a teardown and records its Deferred in a
 * concurrent map. ensurePreviousSessionTerminated waits on that Deferred. Each entry removes
 * itself when its job completes.
 */
package com.intellij.jupyter.core.executor.kernel.session.impl

import com.intellij.openapi.util.Disposer
import com.intellij.jupyter.core.executor.JupyterExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookRuntimeSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookRuntimeSettingsWithSession
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeout

class JupyterSessionLifecycleManager(private val project: Project, private val scope: CoroutineScope) {
  /**
   * 60_000 ms bounds both disposal and the wait for a pending teardown.
   */
  private val shutdownTimeoutMs = 60_000L

  private val destroying = ConcurrentHashMap<VirtualFile, Deferred<Unit>>()

  fun clearRuntime(file: VirtualFile, settings: JupyterNotebookRuntimeSettings?): Deferred<Unit> {
    // A teardown already under way is returned, so repeated calls start no second job.
    destroying[file]?.let { return it }
    if (settings == null) {
      // Already complete, so callers can await without a null check.
      return CompletableDeferred(Unit)
    }

    val job = scope.async(Dispatchers.Default) { deleteSession(settings) }
    // Stored before the completion handler is registered; if the job has already finished, the
    // handler runs at once and removes the entry.
    destroying[file] = job
    // The two-argument remove drops the entry only while it still maps to this job.
    job.invokeOnCompletion { destroying.remove(file, job) }
    return job
  }

  suspend fun ensurePreviousSessionTerminated(file: VirtualFile) {
    destroying[file]?.let {
      try {
        // A timeout or failure is logged and swallowed, so the caller proceeds anyway.
        withTimeout(shutdownTimeoutMs) { it.await() }
      }
      catch (e: Exception) {
        thisLogger().warn("Old session for $file wasn't properly destroyed", e)
      }
    }
  }

  private suspend fun deleteSession(settings: JupyterNotebookRuntimeSettings) {
    // Settings without a session have nothing to dispose.
    val session = (settings as? JupyterNotebookRuntimeSettingsWithSession)?.session ?: return
    try {
      withTimeout(shutdownTimeoutMs) {
        Disposer.dispose(session)
      }
    }
    finally {
      // Listeners are told of the deletion even when disposal throws.
      JupyterExecutionListener.sessionDeleted(session)
    }
  }
}
