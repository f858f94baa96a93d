/*
 * Keeps each editor cell's shown execution status in step with the notebook's execution events.
 * install builds one detector per inlay manager, ties its lifetime to that manager and stores it
 * in the editor's user data, where getFor finds it. Each listener callback maps the cell pointer
 * back to its editor cell. The cell's status is then rebuilt from the project's progress status
 * manager and the Jupyter cell's execution count and times. When debugging finishes, every cell is
 * refreshed on the EDT.
 */
package com.intellij.jupyter.core.jupyter.editor.providers.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.utils.jupyterCell
import com.intellij.jupyter.core.jupyter.actions.CellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.helper.notebookOrNull
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.NotebookVisualizationCoroutine
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import java.time.ZonedDateTime

/**
 * Construction throws if the editor has no project or no notebook attached.
 */
class NotebookEditorCellExecutionDetector(private val manager: NotebookCellInlayManager) : Disposable.Default {
  private val editor: EditorImpl = manager.editor
  private val project: Project = editor.project!!

  init {
    val notebook = editor.notebookOrNull!!
    // Passing this detector as the parent disposable removes the listener once the detector is
    // disposed.
    notebook.listeners.cellExecutionListeners.addListener(object : CellExecutionListener {
      override fun cellExecuted(notebook: JupyterNotebook, cell: NotebookIntervalPointer) {
        updateInterval(cell)
      }

      override fun executionSubmitted(
        cellPointer: NotebookIntervalPointer,
      ) {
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

      override fun executionStatusReset(cellPointer: NotebookIntervalPointer,
                                        notebook: BackedNotebookVirtualFile,
      ) {
        updateInterval(cellPointer)
      }

      override fun debugFinished() {
        // No single cell is named here, so all of the manager's cells are recomputed, in a
        // coroutine launched on the EDT.
        NotebookVisualizationCoroutine.Utils.launchEdt { manager.cells.forEach { recalculateStatus(it) } }
      }
    }, this)
  }

  private fun updateInterval(cellPointer: NotebookIntervalPointer) {
    recalculateStatus(manager.getCell(cellPointer))
  }


  fun recalculateStatus(cell: EditorCell) {
    // Cells with no Jupyter cell behind them keep their current status.
    val jupyterCell = cell.jupyterCell ?: return
    val jupyterStatus = JupyterInlayProgressStatusManager.getInstance(project).getProgressStatus(cell.intervalPointer)

    // Replaces the previous status with a fresh one: the progress state plus the count, start time
    // and end time read from the Jupyter cell.
    cell.executionStatus.set(
      EditorCell.ExecutionStatus(jupyterStatus, jupyterCell.executionCount, jupyterCell.executionStartTime, jupyterCell.executionEndTime))
  }

  companion object {
    fun install(manager: NotebookCellInlayManager) {
      val detector = NotebookEditorCellExecutionDetector(manager)
      // Disposing the manager also disposes the detector and, with it, its listener.
      Disposer.register(manager, detector)
      manager.editor.putUserData(KEY, detector)
    }

    fun getFor(editor: Editor): NotebookEditorCellExecutionDetector? {
      return editor.getUserData(KEY)
    }

    /**
     * Keyed by the class name, so an editor holds at most one detector; a second install
     * overwrites the stored one.
     */
    private val KEY = Key<NotebookEditorCellExecutionDetector>(NotebookEditorCellExecutionDetector::class.java.name)
  }
}
