package com.intellij.jupyter.core.jupyter.connections.session

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionQueueStore
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookRuntimeSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookRuntimeSettingsWithSession
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeListener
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

class JupyterSessionLifecycleManager(
  private val project: Project,
  private val scope: CoroutineScope,
) {

  /**
   * Timeout for deleting a session and for waiting on a previous teardown.
   * A teardown that does not finish in time is logged as a warning in [ensurePreviousSessionTerminated].
   */
  private val shutdownTimeoutMs = 60_000L

  /**
   * Tracks in-progress session teardowns.
   * Published [Deferred]s let the next session wait until the previous
   * one for the same file has been torn down.
   */
  private val destroying = ConcurrentHashMap<VirtualFile, Deferred<Unit>>()

  fun clearRuntime(file: VirtualFile, settings: JupyterNotebookRuntimeSettings?): Deferred<Unit> {
    // A teardown already running for this file is returned as is, so repeated calls share one
    // teardown instead of starting a second.
    destroying[file]?.let {
      return it
    }
    // With no settings there is no session to delete, so an already completed Deferred is
    // returned.
    if (settings == null) {
      return CompletableDeferred(Unit)
    }

    // Queued executions are cancelled before the session is deleted so nothing runs against a
    // session being removed.
    val task = scope.async(Dispatchers.Default) {
      val queue = JupyterExecutionQueueStore.getQueue(project, BackedNotebookVirtualFile.takeBackend(file))
      queue.cancelExecutions()
      deleteSession(settings)
    }

    // Published before the completion handler is registered, so the handler always runs after
    // the entry is stored.
    destroying[file] = task
    // The entry is removed on any completion, including failure or cancellation, so a later call
    // can start a fresh teardown.
    task.invokeOnCompletion { destroying.remove(file, task) }
    return task
  }

  /**
   * Returns at once when no teardown is in progress; a timeout or failure is only logged, never
   * rethrown.
   */
  suspend fun ensurePreviousSessionTerminated(file: VirtualFile) {
    val deferred = destroying[file] ?: return
    try {
      withTimeout(shutdownTimeoutMs) { deferred.await() }
    }
    catch (e: Exception) {
      thisLogger().warn("Old session for $file wasn't properly destroyed", e)
    }
  }

  private suspend fun deleteSession(settings: JupyterNotebookRuntimeSettings) {
    val session = (settings as? JupyterNotebookRuntimeSettingsWithSession)?.session ?: return

    try {
      withTimeout(shutdownTimeoutMs) {
        session.internalDeleteSession()
      }
    }
    finally {
      // Listeners are notified even if deletion throws or times out.
      JupyterRuntimeListener.sessionDeleted(session)
    }
  }
}
