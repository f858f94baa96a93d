/*
 * When invoked, it takes the cancelled task's cell pointer and, inside an EDT write action, tells
 * the project's progress status manager that the cell stopped with ABORTED status at the current
 * time.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.openapi.application.edtWriteAction
import kotlinx.coroutines.CoroutineScope
import java.time.ZonedDateTime

/**
 * Marks the cell of a cancelled task as aborted in its progress inlay.
 */
internal class JupyterFileExecutionQueueHandleCancelledTaskClosure2(
  private val task: JupyterExecutionTask,
  private val queue: JupyterFileExecutionQueue,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // A task with no cell pointer has no progress inlay to update, so the closure returns at once.
    val pointer = task.options.cellPointer ?: return
    edtWriteAction {
      JupyterInlayProgressStatusManager.getInstance(queue.project)
        .executionStopped(pointer, task.notebookVirtualFile, JupyterExecutionStatus.ABORTED, ZonedDateTime.now())
    }
  }
}
