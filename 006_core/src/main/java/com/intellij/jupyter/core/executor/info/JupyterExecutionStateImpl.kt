/*
 * Tracks execution progress per cell for one notebook file and keeps the notebook's execution info
 * and listeners in step with it. Statuses are kept in a concurrent map keyed by pointer. Callers
 * move a cell through cellSubmitted (QUEUED), executionStarted (RUNNING) and executionStopped (a
 * final status). Each step also updates the cell and notifies the notebook's cell execution
 * multicaster. Two listeners registered in the constructor remove state from outside: clearing a
 * cell's start time drops its status, and deleting this file's session clears every status. The
 * queued list, hasOutput and the progress getters only read the map.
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
import com.intellij.jupyter.core.jupyter.nbformat.executionInfoUpdated
import com.intellij.jupyter.core.jupyter.nbformat.clearCellOutput
import com.intellij.jupyter.core.jupyter.nbformat.getCellByPointer
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.NotebookIntervalPointerConcurrentMap
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus
import java.time.ZonedDateTime

internal class JupyterExecutionStateImpl : JupyterExecutionState, Disposable.Default {
  /**
   * Can be read by pointer or by cell ordinal, and is disposed together with this object through
   * the Disposer registration in the constructor.
   */
  private val cellStatus: NotebookIntervalPointerConcurrentMap<ProgressStatus>
  val notebookVirtualFile: BackedNotebookVirtualFile

  constructor(project: Project, notebookVirtualFile: BackedNotebookVirtualFile) {
    this.notebookVirtualFile = notebookVirtualFile
    val messageBus: MessageBus = project.messageBus
    this.cellStatus = NotebookIntervalPointerConcurrentMap<ProgressStatus>(messageBus, this)
    Disposer.register(this, cellStatus)

    // The output listener is removed when this object is disposed.
    notebookVirtualFile.notebook.listeners.outputListeners.addListener(OutputListener(this), this)
    JupyterExecutionListener.register(this, RunListener(this))
  }


  /**
   * Set only in executionStarted, and only when the pointer still resolves to a cell; it is not
   * reset when that cell stops or its status is removed.
   */
  override var lastExecutingCell: NotebookIntervalPointer? = null
    private set

  override val lastExecutingStatus: ProgressStatus? get() {
    return lastExecutingCell?.let { cellStatus.get(it) }
  }

  /**
   * The old output is cleared before listeners hear of the submission, so they see the cell as
   * queued and empty together.
   */
  fun cellSubmitted(cellPointer: NotebookIntervalPointer) {
    cellStatus.set(cellPointer, ProgressStatus.QUEUED)

    val notebook = notebookVirtualFile.notebook
    notebook.clearCellOutput(cellPointer)

    val eventMulticaster = getEventMulticaster(notebookVirtualFile)
    eventMulticaster.executionSubmitted(cellPointer)
  }

  fun executionStarted(cellPointer: NotebookIntervalPointer, startTime: ZonedDateTime = ZonedDateTime.now()) {
    cellStatus.set(cellPointer, ProgressStatus.RUNNING)

    val notebook = notebookVirtualFile.notebook
    // If the cell is gone, its status stays RUNNING, but it gets no start time and no started
    // event, and lastExecutingCell is not updated.
    val cell = notebook.getCellByPointer(cellPointer) ?: return
    cell.executionStartTime = startTime
    notebook.executionInfoUpdated(cellPointer)
    lastExecutingCell = cellPointer;

    val eventMulticaster = getEventMulticaster(notebookVirtualFile)
    eventMulticaster.executionStarted(cellPointer)
  }

  fun executionStopped(
    cellPointer: NotebookIntervalPointer,
    jupyterStatus: JupyterExecutionStatus,
    endTime: ZonedDateTime = ZonedDateTime.now(),
  ) {
    when (jupyterStatus) {
      JupyterExecutionStatus.OK -> {
        cellStatus.set(cellPointer, ProgressStatus.STOPPED_OK)
      }
      JupyterExecutionStatus.ERROR -> {
        cellStatus.set(cellPointer, ProgressStatus.STOPPED_ERROR)
      }
      JupyterExecutionStatus.ABORTED -> {
        cellStatus.set(cellPointer, ProgressStatus.CANCELLED)
      }
    }

    val notebook = notebookVirtualFile.notebook
    // As in executionStarted, a missing cell keeps its new final status but skips the end time and
    // the stopped event.
    val cell = notebook.getCellByPointer(cellPointer) ?: return
    cell.executionEndTime = endTime
    notebook.executionInfoUpdated(cellPointer)

    val eventMulticaster = getEventMulticaster(notebookVirtualFile)
    eventMulticaster.executionStopped(cellPointer, jupyterStatus, endTime)
  }

  override fun hasOutput(cellPointer: NotebookIntervalPointer, session: JupyterNotebookSession): Boolean {
    val status = cellStatus.get(cellPointer)
    // QUEUED, CANCELLED or no status all count as no output; for example, an aborted cell that
    // still holds old outputs returns false.
    if (status !in setOf(ProgressStatus.RUNNING, ProgressStatus.STOPPED_ERROR, ProgressStatus.STOPPED_OK)) {
      return false
    }

    val cell = notebookVirtualFile.notebook.getCellByPointer(cellPointer) ?: return false
    return cell.outputs != null
  }

  // Queued cells whose pointers still resolve to an interval
  override val queued: List<NotebookIntervalPointer>
    get() = cellStatus
      .all
      .filter { (cell, status) ->
        status == ProgressStatus.QUEUED
      }
      .map { (cell, _) ->
        cell
      }
      .filter { cell ->
        cell.get() != null
      }

  override fun getProgressStatus(cellPointer: NotebookIntervalPointer) = cellStatus.get(cellPointer)
  /**
   * Looks up a status by cell position instead of by pointer.
   */
  override fun getProgressStatus(cellOrdinal: Int): ProgressStatus? {
    return cellStatus.get(cellOrdinal)
  }

  private fun getEventMulticaster(file: BackedNotebookVirtualFile): CellExecutionListener {
    return file.notebook.listeners.cellExecutionListeners.multicaster
  }

  /** Drops the status of a cell whose output was cleared; a queued cell keeps its status. */
  private class OutputListener(private val state: JupyterExecutionStateImpl) : JupyterOutputListener {
    override fun executionInfoUpdated(notebook: JupyterNotebook, pointer: NotebookIntervalPointer) {
      // Cells with no tracked status are ignored.
      val status = state.cellStatus[pointer] ?: return
      if (status == ProgressStatus.QUEUED) return
      val cell = notebook.getCellByPointer(pointer) ?: return
      // A cleared start time marks cleared output.
      if (cell.executionStartTime == null) {
        // The status is removed before listeners are notified, so getProgressStatus already
        // returns null for the cell when they react.
        state.cellStatus.remove(pointer)
        state.getEventMulticaster(state.notebookVirtualFile).executionOutputCleared(pointer)
      }
    }

    override fun allOutputsUpdated(notebook: JupyterNotebook) {
      state.cellStatus.allIntervals.forEach { outputUpdated(notebook, it) }
    }
  }

  /** Resets every status when this notebook's session is deleted. */
  private class RunListener(private val state: JupyterExecutionStateImpl) : JupyterExecutionListener {
    override suspend fun sessionDeleted(session: JupyterNotebookSession) {
      // A session for another file leaves this state untouched; clearing does not reset
      // lastExecutingCell.
      if (session.virtualFile != state.notebookVirtualFile) return
      state.cellStatus.clear()
    }
  }
}
