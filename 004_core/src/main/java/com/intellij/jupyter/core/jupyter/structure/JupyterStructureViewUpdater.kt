/*
 * Refreshes structure-view cell icons when cell execution starts or stops. Each event is queued on
 * a merging update queue that runs on a pooled thread after a 500 ms quiet period. Registering
 * through install ties the updater, and with it the queue and the execution listener, to the
 * editor's lifetime.
 */
package com.intellij.jupyter.core.jupyter.structure

import com.intellij.jupyter.core.jupyter.actions.CellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.util.Alarm
import com.intellij.util.ui.update.MergingUpdateQueue
import java.time.ZonedDateTime

class JupyterStructureViewUpdater(internal val editor: Editor) : CellExecutionListener, Disposable.Default {

  private val updateQueue: MergingUpdateQueue

  init {
    // Passing this as the parent disposable stops the queue when the updater is disposed, and true
    // makes the queue active at once.
    updateQueue = MergingUpdateQueue(
      "NotebookStructureViewUpdateQueue",
      TIMEOUT_MILLIS,
      true,
      null,
      this,
      null,
      Alarm.ThreadToUse.POOLED_THREAD
    )

    // Each new request restarts the 500 ms timer, so a burst of start and stop events is flushed
    // only after the events pause.
    updateQueue.isRestartTimerOnAdd = true

    val virtualFile = editor.getNotebookFileOrNull()

    if (virtualFile != null) {
      // The listener is registered with this as parent, so it is removed on dispose; an editor
      // without a notebook file gets no listener and never queues updates.
      virtualFile.notebook?.listeners?.cellExecutionListeners?.addListener(this, this)
    }
  }

  override fun executionStarted(cellPointer: NotebookIntervalPointer, startTime: ZonedDateTime) {
    updateIcons(cellPointer)
  }

  override fun executionStopped(cellPointer: NotebookIntervalPointer, jupyterStatus: JupyterExecutionStatus, endTime: ZonedDateTime) {
    updateIcons(cellPointer)
  }

  private fun updateIcons(cellPointer: NotebookIntervalPointer) {
    // Start and stop events both end here, and the icon work runs in the queued closure when the
    // queue flushes.
    updateQueue.queue(JupyterStructureViewUpdaterUpdateIconsClosure(cellPointer, this))
  }

  companion object {
    private const val TIMEOUT_MILLIS = 500

    fun install(editor: EditorImpl) {
      val updater = JupyterStructureViewUpdater(editor)
      // Binding the updater to the editor's disposable ends the queue and the listener when the
      // editor is disposed.
      Disposer.register(editor.disposable, updater)
    }
  }
}
