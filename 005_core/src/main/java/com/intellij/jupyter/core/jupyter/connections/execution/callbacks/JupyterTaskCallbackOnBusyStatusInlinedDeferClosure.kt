/*
 * Shows a cell as running when the kernel reports busy, unless receiver has expired or the task
 * has no cell pointer.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.callbacks

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCellOutputUtils
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager

internal class JupyterTaskCallbackOnBusyStatusInlinedDeferClosure(
  private val receiver: JupyterTaskCallback,
  private val callback: JupyterTaskCallback,
  private val message: JupyterStatusMessage,
) : Runnable {
  override fun run() {
    if (!receiver.expired) {
      val cellPointer = callback.task.options.cellPointer ?: return

      val startTime = JupyterCellOutputUtils.extractStartTime(callback.task, message)
      val lastStopTime = callback.lastStoppedTimeForCell[cellPointer]
      // Progress starts only if no stop is recorded for the cell or the recorded stop comes before
      // this start: a stop at 100 and a start at 120 show progress, while a stop at 120 and a
      // start at 100 are skipped as stale.
      if (lastStopTime == null || lastStopTime < startTime) {
        JupyterInlayProgressStatusManager
          .getInstance(callback.project)
          .executionStarted(cellPointer, callback.task.notebookVirtualFile, startTime)
      }
    }
  }
}
