/*
 * Suspend callback for a cancelled task that marks the task's cell as ABORTED in the project's
 * inlay progress status manager, stamped with the current time.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.openapi.application.writeAction
import kotlinx.coroutines.CoroutineScope
import java.time.ZonedDateTime

internal class JupyterFileExecutionQueueHandleCancelledTaskClosure2(
  private val task: JupyterExecutionTask,
  private val queue: JupyterFileExecutionQueue,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    // A task with no cell pointer returns early and reports nothing.
    val pointer = task.options.cellPointer ?: return
    // The manager is looked up per project rather than taken from the queue, and the update runs
    // under a write action.
    writeAction {
      JupyterInlayProgressStatusManager.getInstance(queue.project)
        .executionStopped(pointer, task.notebookVirtualFile, JupyterExecutionStatus.ABORTED, ZonedDateTime.now())
    }
  }
}
