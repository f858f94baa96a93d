/*
 * Asks the editor's structure model to fire a model update on a pooled thread once requests have
 * stopped arriving for 500 ms.
 */
package com.intellij.jupyter.core.jupyter.structure

import com.intellij.jupyter.core.editor.NotebookExecutionInfo
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.editor.Editor
import com.intellij.util.Alarm
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update

/**
 * Schedules merged updates of the structure view model so that the icons of cells get refreshed.
 */
internal class JupyterStructureViewUpdater(internal val editor: Editor, notebookExecutionInfo: NotebookExecutionInfo) {
  private val updateQueue = MergingUpdateQueue(
    "NotebookStructureViewUpdateQueue",
    /* mergingTimeSpan = */ TIMEOUT_MILLIS,
    true,
    /* modalityStateComponent = */ null,
    notebookExecutionInfo,
    /* activationComponent = */ null,
    Alarm.ThreadToUse.POOLED_THREAD
  ).apply { setRestartTimerOnAdd(true) }

  fun updateIcons(cellPointer: NotebookIntervalPointer) {
    // The cell pointer is the update's identity, so several requests for the same cell that are
    // queued together collapse into one run.
    updateQueue.queue(object: Update(cellPointer) {
      override fun run() {
        // If the editor has no structure model attached, the update does nothing.
        val structureModel = editor.getUserData(JupyterStructureViewModel.JUPYTER_STRUCTURE_MODEL_KEY) ?: return
        structureModel.fireModelUpdate()
      }
    })
  }

  companion object {
    private const val TIMEOUT_MILLIS = 500
  }
}
