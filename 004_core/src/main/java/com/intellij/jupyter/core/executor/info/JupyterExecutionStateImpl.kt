/*
 * Tracks each notebook cell's progress status in a pointer-keyed concurrent map and mirrors
 * changes onto the cell's execution timestamps and listener events. Callers drive the lifecycle
 * through cellSubmitted (QUEUED), executionStarted (RUNNING) and executionStopped (a final
 * status). Each of these steps writes the map first, then updates the cell, then notifies the
 * notebook's cell execution listeners. An output listener drops a cell's status when its start
 * time has been reset, and deleting this file's session wipes every status.
 */
package com.intellij.jupyter.core.executor.info

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionListener
import com.intellij.jupyter.core.executor.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.actions.CellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputListener
import com.intellij.jupyter.core.jupyter.nbformat.clearCellOutput
import com.intellij.jupyter.core.jupyter.nbformat.executionInfoUpdated
import com.intellij.jupyter.core.jupyter.nbformat.getCellByPointer
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.NotebookIntervalPointerConcurrentMap
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.time.ZonedDateTime

class JupyterExecutionStateImpl(
  project: Project,
  val notebookVirtualFile: BackedNotebookVirtualFile
) : JupyterExecutionState, Disposable.Default {
  /**
   * Registered as a child of this state, so the map is disposed together with it.
   */
  private val cellStatus: NotebookIntervalPointerConcurrentMap<ProgressStatus> = NotebookIntervalPointerConcurrentMap<ProgressStatus>(
    project.messageBus,
    this
  ).also { Disposer.register(this, it) }

  init {
    notebookVirtualFile.notebook.listeners.outputListeners.addListener(
      object : JupyterOutputListener {
        override fun executionInfoUpdated(
          notebook: JupyterNotebook,
          pointer: NotebookIntervalPointer
        ) {
          // Untracked cells are ignored, and a QUEUED cell keeps its status even when info updates
          // arrive while it waits.
          val status = cellStatus[pointer] ?: return
          if (status == ProgressStatus.QUEUED) {
            // if this cell is queued for execution, it's output shouldn't be cleared
            return
          }
          val cell = notebook.getCellByPointer(pointer) ?: return
          if (cell.executionStartTime == null) {
            // we use this as a flag of output clearing
            cellStatus.remove(pointer)
            getEventMulticaster(notebookVirtualFile).executionOutputCleared(pointer)
          }
        }

        override fun allOutputsUpdated(notebook: JupyterNotebook) {
          // Forwards each currently tracked interval to outputUpdated, one call per pointer;
          // untracked cells are not visited.
          cellStatus.allIntervals.forEach {
            outputUpdated(notebook, it)
          }
        }

      }, this)


    JupyterExecutionListener.register(
      this,
      object : JupyterExecutionListener {
        override suspend fun sessionDeleted(session: JupyterNotebookSession) {
          // Only the session of this notebook file matters; its deletion forgets all statuses,
          // queued ones included.
          if (session.virtualFile != notebookVirtualFile) return
          cellStatus.clear()
        }
      }
    )
  }

  /**
   * Set only by executionStarted, and only when the pointer still resolves to a cell.
   */
  override var lastExecutingCell: NotebookIntervalPointer? = null
    private set

  override val lastExecutingStatus: ProgressStatus?
    get() {
      return lastExecutingCell?.let { cellStatus.get(it) }
    }

  fun cellSubmitted(cellPointer: NotebookIntervalPointer) {
    // QUEUED is written before output is cleared so that, if clearing triggers
    // executionInfoUpdated, the listener returns early and the entry survives.
    cellStatus[cellPointer] = ProgressStatus.QUEUED
    val notebook = notebookVirtualFile.notebook
    notebook.clearCellOutput(cellPointer)
    getEventMulticaster(notebookVirtualFile).executionSubmitted(cellPointer)
  }

  fun executionStarted(cellPointer: NotebookIntervalPointer, startTime: ZonedDateTime = ZonedDateTime.now()) {
    // The status becomes RUNNING even if the cell can no longer be found; in that case the start
    // time, lastExecutingCell and the started event are skipped.
    cellStatus[cellPointer] = ProgressStatus.RUNNING
    val notebook = notebookVirtualFile.notebook
    val jupyterCell = notebook.getCellByPointer(cellPointer) ?: return
    // The start time is set before notifying, because with a null start time the listener would
    // treat this RUNNING cell as cleared and remove its status.
    jupyterCell.executionStartTime = startTime
    notebook.executionInfoUpdated(cellPointer)
    lastExecutingCell = cellPointer

    getEventMulticaster(notebookVirtualFile).executionStarted(cellPointer)
  }

  fun executionStopped(cellPointer: NotebookIntervalPointer, jupyterStatus: JupyterExecutionStatus, endTime: ZonedDateTime = ZonedDateTime.now()) {
    // Maps the kernel result onto a progress status, for example ABORTED becomes CANCELLED.
    val status = when (jupyterStatus) {
      JupyterExecutionStatus.OK -> ProgressStatus.STOPPED_OK
      JupyterExecutionStatus.ERROR -> ProgressStatus.STOPPED_ERROR
      JupyterExecutionStatus.ABORTED -> ProgressStatus.CANCELLED
    }
    cellStatus[cellPointer] = status
    val notebook = notebookVirtualFile.notebook
    val jupyterCell = notebook.getCellByPointer(cellPointer) ?: return
    jupyterCell.executionEndTime = endTime
    notebook.executionInfoUpdated(cellPointer)

    getEventMulticaster(notebookVirtualFile).executionStopped(cellPointer, jupyterStatus, endTime)
  }

  override fun hasOutput(cellPointer: NotebookIntervalPointer, session: JupyterNotebookSession): Boolean {
    val statuses = cellStatus[cellPointer]
    // QUEUED, CANCELLED and untracked cells report no output, whatever the cell holds.
    if (statuses !in setOf(
        ProgressStatus.RUNNING,
        ProgressStatus.STOPPED_ERROR,
        ProgressStatus.STOPPED_OK
      )
    ) {
      return false
    }
    val notebook = notebookVirtualFile.notebook
    val cell = notebook.getCellByPointer(cellPointer) ?: return false
    return cell.outputs != null
  }

  override val queued: List<NotebookIntervalPointer>
    get() {
      // Keeps QUEUED entries and drops pointers whose get() returns null, that is, cells that no
      // longer exist.
      return cellStatus.all
        .filter { (_, status) -> status == ProgressStatus.QUEUED }
        .map { it.first }
        .filter { it.get() != null }
    }

  override fun getProgressStatus(cellPointer: NotebookIntervalPointer): ProgressStatus? {
    return cellStatus[cellPointer]
  }

  override fun getProgressStatus(cellOrdinal: Int): ProgressStatus? {
    return cellStatus[cellOrdinal]
  }

  private fun getEventMulticaster(notebookVirtualFile: BackedNotebookVirtualFile): CellExecutionListener {
    return notebookVirtualFile.notebook.listeners.cellExecutionListeners.multicaster
  }
}
