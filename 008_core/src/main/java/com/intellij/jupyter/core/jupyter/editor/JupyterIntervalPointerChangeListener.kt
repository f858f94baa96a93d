/*
 * Keeps a JupyterNotebook model in step with the cell intervals of an editor's document. install
 * adds one listener per pointer factory inside a write action, then brings the existing model into
 * line with the current intervals. onUpdated applies each pointer change (insert, edit, remove,
 * swap) to the model by ordinal. Cell text and type are read from the document through the
 * interval. Both paths end by logging an error if the cell count and the interval count differ.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.core.impl.file.singleFile.JupyterSingleFileKeys
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider.Util.getJupyterCellType
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.NotebookIntervalPointersEvent
import com.intellij.notebooks.visualization.NotebookIntervalPointersEvent.OnEdited
import com.intellij.notebooks.visualization.NotebookIntervalPointersEvent.OnInserted
import com.intellij.notebooks.visualization.NotebookIntervalPointersEvent.OnRemoved
import com.intellij.notebooks.visualization.NotebookIntervalPointersEvent.OnSwapped
import com.intellij.notebooks.visualization.getContentText
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.util.concurrency.ThreadingAssertions

/**
 * getNotebook is a supplier called on each use, so the listener always works on the file's current
 * model; a second call lets a changed instance be detected.
 */
internal class JupyterIntervalPointerChangeListener private constructor(
    private val document: Document,
    private val cellLines: NotebookCellLines,
    private val getNotebook: () -> JupyterNotebook,
) : NotebookIntervalPointerFactory.ChangeListener {
  companion object {
    /**
     * Returns without doing anything for non-Jupyter editors, editors without a project, and
     * documents that have no pointer factory.
     */
    fun install(editor: EditorImpl) {
      if (!editor.isJupyter) return
      val project = editor.project ?: return
      val document = editor.document
      val notebookVirtualFile = editor.getNotebookFile()
      val cellLines = NotebookCellLines.get(editor.document)
      val pointersFactory = NotebookIntervalPointerFactory.getOrNull(project, document) ?: return

      WriteAction.run<Nothing> {
        // The check and the add run in the same write action, so a repeated install for the
        // document finds the first listener and stops; the listener is removed when the editor is
        // disposed.
        val isAlreadyInstalled = pointersFactory.changeListeners.listeners.any { it is JupyterIntervalPointerChangeListener }
        if (isAlreadyInstalled) return@run

        val listener = JupyterIntervalPointerChangeListener(document, cellLines, notebookVirtualFile::getNotebook)
        pointersFactory.changeListeners.addListener(listener, editor.disposable)

        // bring the notebook model in line with the current cell intervals
        val notebook = notebookVirtualFile.getNotebook()
        // Example: with 3 intervals and 5 model cells, ordinals 0..2 are edited or replaced here,
        // and cells 3 and 4 are removed afterwards; with 5 intervals and 3 cells, ordinals 3 and 4
        // are appended.
        cellLines.intervals.forEachIndexed { ordinal, interval ->
          when {
            notebook.cellsCount() <= ordinal -> {
              listener.onInserted(notebook, ordinal)
            }
            notebook.getCell(ordinal).cellType == interval.getJupyterCellType() -> {
              listener.onEdited(notebook, ordinal)
            }
            else -> {
              // A type mismatch builds a new cell at the ordinal instead of changing the type of
              // the existing cell.
              listener.onRemoved(notebook, ordinal)
              listener.onInserted(notebook, ordinal)
            }
          }
        }

        // Drops surplus model cells; the range is empty when the model has no more cells than
        // there are intervals.
        listener.onRemoved(notebook, cellLines.intervals.size until notebook.cellsCount())
        // No event caused this sync, so null is reported as the last event.
        listener.errorIfCellsNotMatchIntervals(notebook, null)
      }
    }
  }

  /**
   * Requires the write lock and applies the changes in the order the event lists them.
   */
  override fun onUpdated(event: NotebookIntervalPointersEvent) {
    ThreadingAssertions.assertWriteAccess()

    val notebook = getNotebook()
    // While the reload flag is set, the model is left untouched and the count check is skipped.
    if (document.getUserData(JupyterSingleFileKeys.IGNORE_JUPYTER_MODEL_CHANGES_ON_RELOAD) == true) {
      return
    }

    event.changes.forEach { change ->
      when (change) {
        is OnInserted -> onInserted(notebook, change.ordinals)
        is OnEdited -> onEdited(notebook, change.ordinal)
        is OnRemoved -> onRemoved(notebook, change.ordinals)
        is OnSwapped -> onSwapped(notebook, change.firstOrdinal, change.secondOrdinal)
      }
    }

    errorIfCellsNotMatchIntervals(notebook, event)
  }

  private fun onInserted(notebook: JupyterNotebook, ordinals: IntRange) {
    ordinals.forEach { ordinal -> onInserted(notebook, ordinal) }
  }

  /**
   * Reads the interval at the ordinal from cellLines, so the intervals must already include the
   * new cell; the !! throws if the interval has no Jupyter cell type.
   */
  private fun onInserted(notebook: JupyterNotebook, ordinal: Int) {
    val interval = cellLines.intervals[ordinal]
    notebook.addCell(ordinal) {
      source = document.getContentText(interval).toString()
      cellType = interval.getJupyterCellType()!!
    }
  }

  /**
   * Overwrites both the type and the source of an existing cell, which must already be present at
   * this ordinal in the model.
   */
  private fun onEdited(notebook: JupyterNotebook, ordinal: Int) {
    val interval = cellLines.intervals[ordinal]
    val cell = notebook.getCell(ordinal)
    cell.cellType = interval.getJupyterCellType()!!
    cell.source = document.getContentText(interval).toString()
  }

  private fun onRemoved(notebook: JupyterNotebook, ordinals: IntRange) {
    // remove from the end so the remaining ordinals stay valid
    ordinals.reversed().forEach { ordinal ->
      onRemoved(notebook, ordinal)
    }
  }

  private fun onRemoved(notebook: JupyterNotebook, ordinal: Int) {
    notebook.removeCell(ordinal)
  }

  /**
   * Only ids and outputs are exchanged through the model; the source and type of the cells are not
   * changed here.
   */
  private fun onSwapped(notebook: JupyterNotebook, firstOrdinal: Int, secondOrdinal: Int) {
    notebook.swapIdsAndOutputs(firstOrdinal, secondOrdinal)
  }

  /**
   * Re-reads the intervals from the document and logs two errors: one if the supplier now returns
   * another notebook instance, one if the counts differ. Cell sizes in the report are newline
   * counts plus one, so "a\nb" counts as 2.
   */
  private fun errorIfCellsNotMatchIntervals(notebook: JupyterNotebook, lastEvent: NotebookIntervalPointersEvent?) {
    val intervals = NotebookCellLines.get(document).intervals
    if (getNotebook() !== notebook) {
      thisLogger().error("race condition, notebook was changed by other code under write lock")
    }
    if (notebook.cellsCount() != intervals.size) {
      val cells = notebook.computeCells()
      thisLogger().error(
        """
        |cells.size = ${cells.size}, but intervals.size = ${intervals.size}, last event = $lastEvent
        |intervals = $intervals,
        |cells sizes = ${cells.map { it.source.count { c -> c == '\n' } + 1 }}
      """.trimMargin()
      )
    }
  }
}
