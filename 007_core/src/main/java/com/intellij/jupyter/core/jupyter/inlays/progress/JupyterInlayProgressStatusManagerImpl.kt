/*
 * Keeps each cell's progress status in a concurrent map keyed by interval pointers and reports
 * changes to the notebook's cell-execution listeners. Callers drive a cell through cellSubmitted,
 * then executionStarted, then executionStopped. Along the way the cell's start and end times are
 * written onto the notebook cell. An output listener drops a finished or running cell's status
 * when its output update shows no start time, and deleting this file's session clears every
 * status.
 */
package com.intellij.jupyter.core.jupyter.inlays.progress

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.actions.CellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeListener
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputListener
import com.intellij.jupyter.core.jupyter.nbformat.clearCellOutput
import com.intellij.jupyter.core.jupyter.nbformat.getCellByPointer
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.NotebookIntervalPointerConcurrentMap
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.time.ZonedDateTime

internal class JupyterInlayProgressStatusManagerImpl(
  private val project: Project,
  val notebookVirtualFile: BackedNotebookVirtualFile,
) : JupyterInlayProgressStatusManager, Disposable.Default {

  /**
   * The map is registered as a child of this manager, so it is disposed together with it.
   */
  private val cellStatus: NotebookIntervalPointerConcurrentMap<ProgressStatus> =
    NotebookIntervalPointerConcurrentMap<ProgressStatus>(project.messageBus, this).also { Disposer.register(this, it) }

  override var lastExecutingCell: NotebookIntervalPointer? = null
    private set

  /**
   * This is looked up on each read, so it becomes null once the cell's status is removed.
   */
  override val lastExecutingStatus: ProgressStatus?
    get() = lastExecutingCell?.let { cellStatus.get(it) }

  init {
    notebookVirtualFile.notebook.listeners.outputListeners.addListener(object : JupyterOutputListener {
      override fun outputUpdated(notebook: JupyterNotebook, pointer: NotebookIntervalPointer) {
        val currentProgress = cellStatus[pointer]
        // Untracked and queued cells are skipped, so only cells that have started or finished can
        // lose their status here.
        if (currentProgress == null || currentProgress == ProgressStatus.QUEUED) {
          return
        }

        val updatedCell = getCellByPointer(notebook, pointer) ?: return
        // A tracked cell whose start time is now null has had its output cleared, so its status is
        // dropped and listeners are told.
        if (updatedCell.executionStartTime == null) {
          // cell executing is over, but output was cleared
          cellStatus.remove(pointer)
          getEventMulticaster(notebookVirtualFile).executionOutputCleared(pointer)
        }
      }

      override fun allOutputsUpdated(notebook: JupyterNotebook) {
        // Runs the single-cell check for every cell that currently has a status.
        cellStatus.allIntervals.forEach { outputUpdated(notebook, it) }
      }
    }, this)

    JupyterRuntimeListener.register(this, object : JupyterRuntimeListener {
      override fun sessionDeleted(session: JupyterNotebookSession) {
        // Sessions for other notebook files are ignored.
        if (session.virtualFile != notebookVirtualFile) return
        cellStatus.clear()
      }
    })
  }

  fun cellSubmitted(cellPointer: NotebookIntervalPointer) {
    // The status is set to QUEUED before the output is cleared. If clearing fires outputUpdated,
    // the listener then returns early and keeps the new entry.
    cellStatus[cellPointer] = ProgressStatus.QUEUED
    notebookVirtualFile.notebook.clearCellOutput(cellPointer)
    getEventMulticaster(notebookVirtualFile).executionSubmitted(cellPointer)
  }

  fun executionStarted(cellPointer: NotebookIntervalPointer, startTime: ZonedDateTime = ZonedDateTime.now()) {
    // RUNNING is stored even when the pointer no longer resolves to a cell. The start time,
    // lastExecutingCell and the event are only set when the cell is found.
    cellStatus[cellPointer] = ProgressStatus.RUNNING
    getCellByPointer(notebookVirtualFile.notebook, cellPointer)?.let { cell ->
      cell.executionStartTime = startTime
      lastExecutingCell = cellPointer
      getEventMulticaster(notebookVirtualFile).executionStarted(cellPointer)
    }
  }

  fun executionStopped(
      cellPointer: NotebookIntervalPointer,
      jupyterStatus: JupyterExecutionStatus,
      endTime: ZonedDateTime = ZonedDateTime.now()
  ) {
    // OK maps to STOPPED_OK, ERROR to STOPPED_ERROR and ABORTED to CANCELLED.
    when (jupyterStatus) {
      JupyterExecutionStatus.OK -> cellStatus[cellPointer] = ProgressStatus.STOPPED_OK
      JupyterExecutionStatus.ERROR -> cellStatus[cellPointer] = ProgressStatus.STOPPED_ERROR
      JupyterExecutionStatus.ABORTED -> cellStatus[cellPointer] = ProgressStatus.CANCELLED
    }
    // The end time and the stop event both depend on the cell still resolving; the status is
    // updated either way.
    getCellByPointer(notebookVirtualFile.notebook, cellPointer)?.let { cell ->
      cell.executionEndTime = endTime
      getEventMulticaster(notebookVirtualFile).executionStopped(cellPointer, jupyterStatus, endTime)
    }
  }

  override fun hasOutput(cellPointer: NotebookIntervalPointer, session: JupyterNotebookSession): Boolean {
    val status = getProgressStatus(cellPointer)
    // Only cells that finished with OK or ERROR can count. Queued, running, cancelled and
    // untracked cells return false.
    if (status !== ProgressStatus.STOPPED_ERROR && status !== ProgressStatus.STOPPED_OK)
      return false
    val cell = getCellByPointer(notebookVirtualFile.notebook, cellPointer) ?: return false
    // Any non-null outputs value counts, including an empty one.
    return cell.outputs != null
  }

  override val queued: List<NotebookIntervalPointer>
    get() = cellStatus.all
      .filter { it.second == ProgressStatus.QUEUED }
      .map { it.first }
      .filter { pointer -> pointer.get() != null }

  override fun getProgressStatus(cellPointer: NotebookIntervalPointer): ProgressStatus? = cellStatus[cellPointer]

  override fun getProgressStatus(cellOrdinal: Int): ProgressStatus? = cellStatus[cellOrdinal]

  /**
   * Events sent through the multicaster reach every cell-execution listener registered on the
   * notebook.
   */
  private fun getEventMulticaster(file: BackedNotebookVirtualFile): CellExecutionListener {
    return file.notebook.listeners.cellExecutionListeners.multicaster
  }
}
