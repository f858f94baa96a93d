/*
 * Keeps each EditorCell's executionStatus property in step with the Jupyter cell's execution data.
 * When constructed, it registers a CellExecutionListener on the notebook's listeners. Each
 * submitted, started, stopped or reset event maps the interval pointer back to an editor cell and
 * rebuilds that cell's status, and onCellCreated does the same for newly created cells. A status
 * combines the progress status held by the project-level JupyterInlayProgressStatusManager with
 * the Jupyter cell's execution count and start and end times.
 */
package com.intellij.jupyter.core.jupyter.editor.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.utils.jupyterNotebook
import com.intellij.jupyter.core.editor.utils.jupyterCell
import com.intellij.jupyter.core.jupyter.actions.CellExecutionListener
import com.intellij.jupyter.core.jupyter.actions.CellRunMode
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.helper.toEditorCell
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.visualization.EditorNotebookExtension
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.EditorNotebook
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project

import java.time.ZonedDateTime

/**
 * Provides mapping between Jupyter [com.intellij.jupyter.core.jupyter.nbformat.model.impl.JupyterCodeCellImpl]
 * and Editor's [EditorCell]. See also [EditorCell.executionStatus].
 */
class JupyterExecutionExtension(editorNotebook: EditorNotebook) : EditorNotebookExtension, Disposable.Default {

  private val editorNotebook: EditorNotebook
  private val editor: EditorImpl
  private val project: Project


  init {
    this.editorNotebook = editorNotebook
    this.editor = editorNotebook.editor
    this.project = editor.project!!


    val jupyterNotebook = editorNotebook.jupyterNotebook!!

    val listeners = jupyterNotebook.listeners

    // The listener is registered with this extension as its disposable parent.
    listeners.cellExecutionListeners.addListener(object : CellExecutionListener {
      fun cellExecuted(notebook: JupyterNotebook, cell: NotebookIntervalPointer, cellRunMode: CellRunMode) {
        updateInterval(cell)
      }

      override fun executionSubmitted(cellPointer: NotebookIntervalPointer) {
        updateInterval(cellPointer)
      }

      override fun executionStarted(
        cellPointer: NotebookIntervalPointer,
        startTime: ZonedDateTime,
      ) {
        updateInterval(cellPointer)
      }

      override fun executionStopped(
        cellPointer: NotebookIntervalPointer,
        jupyterStatus: JupyterExecutionStatus,
        endTime: ZonedDateTime,
      ) {
        updateInterval(cellPointer)
      }

      override fun executionStatusReset(cellPointer: NotebookIntervalPointer, notebook: BackedNotebookVirtualFile) {
        updateInterval(cellPointer)
      }

      // Events whose pointer no longer maps to a cell in this editor are dropped.
      fun updateInterval(cellPointer: NotebookIntervalPointer) {
        val cell = cellPointer.toEditorCell(editor) ?: return
        recalculateStatus(cell)
      }

    }, this)
  }

  override fun onCellCreated(cell: EditorCell) {
    recalculateStatus(cell)
  }

  private fun recalculateStatus(cell: EditorCell) {
    // Cells without a Jupyter cell behind them are skipped, so their status is left unchanged.
    val jupyterCell = cell.jupyterCell ?: return
    val progressManager = JupyterInlayProgressStatusManager.getInstance(project)
    val pointer = cell.intervalPointer
    val progressStatus = progressManager.getProgressStatus(pointer)
    val executionStartTime = jupyterCell.executionStartTime
    val executionEndTime = jupyterCell.executionEndTime
    val executionCount = jupyterCell.executionCount

    // A whole new status is built from values read at this moment, so fields that are now null,
    // for example after a reset, replace the earlier ones rather than being merged with them.
    val executionStatus = EditorCell.ExecutionStatus(progressStatus, executionCount, executionStartTime, executionEndTime)
    cell.executionStatus.set(executionStatus)
  }
}
