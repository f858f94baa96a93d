/*
 * Checks whether a newly created kernel session is idle by running a no-op statement at high
 * priority with a 750 ms limit. It then reports the session to the restore watch as idle or busy.
 */
package com.intellij.jupyter.core.executor.kernel.session.restore

import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.submitCodeAndWaitOutputText
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskPriority
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration.Companion.milliseconds

internal class JupyterRestoreRemoteSessionWatchHandleCreatedSessionClosure(
  private val queue: JupyterExecutionManager,
  private val watch: JupyterRestoreRemoteSessionWatch,
  private val session: JupyterNotebookSession,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // A trivial statement that completes in time means the kernel is idle
    val result = queue.submitCodeAndWaitOutputText(
      "pass",
      JupyterTaskPriority.HIGH,
      750L.milliseconds
    )
    // Any non-success result is reported as busy, whatever its cause.
    if (result.isSuccess) {
      watch.handleIdle(session)
    }
    else {
      watch.handleBusy(session)
    }
  }
}
