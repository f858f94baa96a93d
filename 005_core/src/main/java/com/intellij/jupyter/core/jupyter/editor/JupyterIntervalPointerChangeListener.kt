/*
 * Keeps a JupyterNotebook model in step with the document's cell intervals. The listener receives
 * interval pointer events under write access and replays each edit, insertion, removal or swap
 * onto the notebook by ordinal, then logs an error if the cell count differs from the interval
 * count. install attaches at most one such listener per editor's pointer factory inside a write
 * action, and first reconciles the existing notebook with the current intervals. The notebook is
 * fetched through a supplier rather than stored, and a reload flag on the document suppresses all
 * syncing.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.core.core.impl.file.singleFile.JupyterSingleFileKeys
import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.NotebookIntervalPointersEvent
import com.intellij.notebooks.visualization.getContentText
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.util.concurrency.ThreadingAssertions
import kotlin.ranges.IntRange
import kotlin.text.trimMargin
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

class JupyterIntervalPointerChangeListener private constructor(
  private val document: Document,
  private val cellLines: NotebookCellLines,
  private val getNotebook: () -> JupyterNotebook
) : NotebookIntervalPointerFactory.ChangeListener {

  override fun onUpdated(event: NotebookIntervalPointersEvent) {
    ThreadingAssertions.assertWriteAccess()

    val notebook = getNotebook()

    // While this flag is set, the model is left untouched and no consistency check runs for the
    // event.
    if (document.getUserData(JupyterSingleFileKeys.IGNORE_JUPYTER_MODEL_CHANGES_ON_RELOAD) == true) {
      return
    }

    // Changes are applied in the order given, and every handler indexes the live notebook by
    // ordinal, so each change sees the model as left by the previous one.
    for (change in event.changes) {
      when (change) {
        is NotebookIntervalPointersEvent.OnEdited -> {
          onEdited(notebook, change.ordinal)
        }
        is NotebookIntervalPointersEvent.OnInserted -> {
          onInserted(notebook, change.ordinals)
        }
        is NotebookIntervalPointersEvent.OnRemoved -> {
          onRemoved(notebook, change.ordinals)
        }
        is NotebookIntervalPointersEvent.OnSwapped -> {
          onSwapped(notebook, change.firstOrdinal, change.secondOrdinal)
        }
      }
    }

    // Mismatches are only logged; nothing here repairs the model.
    errorIfCellsNotMatchIntervals(notebook, event)
  }

  private fun onInserted(notebook: JupyterNotebook, ordinals: IntRange) {
    // Ascending order puts each new cell at its own ordinal; for 2..3, a cell is added at 2 and
    // then at 3.
    ordinals.forEach {
      onInserted(notebook, it)
    }
  }

  private fun onInserted(notebook: JupyterNotebook, ordinal: Int) {
    // The interval is read from the current cell lines, so the document must already contain the
    // inserted cell.
    val interval = cellLines.intervals[ordinal]
    notebook.addCell(ordinal) {
      it.source = document.getContentText(interval)
      // The non-null assertion throws if the interval has no Jupyter cell type.
      it.cellType = with(JupyterCellLinesProvider.Util) { interval.jupyterCellType }!!
    }
  }

  private fun onEdited(notebook: JupyterNotebook, ordinal: Int) {
    val interval = cellLines.intervals[ordinal]

    // Type and source are overwritten whole, with no diffing against the old values.
    val cell = notebook.getCell(ordinal)
    cell.cellType = with(JupyterCellLinesProvider.Util) { interval.jupyterCellType }!!
    cell.source = document.getContentText(interval)
  }

  private fun onRemoved(notebook: JupyterNotebook, ordinals: IntRange) {
    // removed from the end so that the remaining ordinals stay valid
    for (ordinal in ordinals.reversed()) {
      onRemoved(notebook, ordinal)
    }
  }

  private fun onRemoved(notebook: JupyterNotebook, ordinal: Int) {
    notebook.removeCell(ordinal)
  }

  private fun onSwapped(notebook: JupyterNotebook, firstOrdinal: Int, secondOrdinal: Int) {
    // Only ids and outputs are exchanged here; this handler does not touch source or cell type.
    notebook.swapIdsAndOutputs(firstOrdinal, secondOrdinal)
  }

  private fun errorIfCellsNotMatchIntervals(
    notebook: JupyterNotebook,
    lastEvent: NotebookIntervalPointersEvent?
  ) {
    val intervals = NotebookCellLines.get(document).intervals
    // A different instance from the supplier means the notebook was replaced while this update was
    // being applied.
    if (getNotebook() !== notebook) {
      Logger.getInstance(JupyterIntervalPointerChangeListener::class.java).error("race condition, notebook was changed by other code under write lock")
    }
    if (notebook.cellsCount() != intervals.size) {
      val cells = notebook.computeCells()

      Logger.getInstance(JupyterIntervalPointerChangeListener::class.java)
        .error("""cells.size = ${cells.size}, but intervals.size = ${intervals.size}, last event = $lastEvent
          |intervals = ${intervals},
          |cells sizes = ${cells.map { it.source.count { ch -> ch == '\n' } + 1}}
        """.trimMargin())
    }
  }

  companion object {
    fun install(editor: EditorImpl) {
      // Non-Jupyter editors, editors without a project and editors without a pointer factory get
      // no listener.
      if (!editor.isJupyter) return
      if (editor.project == null) return

      val document = editor.document
      val notebookVirtualFile = editor.notebookFile
      val cellLines = NotebookCellLines.get(document)

      val pointersFactory = NotebookIntervalPointerFactory.getOrNull(editor)
                            ?: return

      WriteAction.run<Nothing> {
        // The check and the registration run in the same write action, so a second install call
        // finds the first listener and adds nothing.
        val isAlreadyInstalled = pointersFactory.changeListeners.listeners
          .any { it is JupyterIntervalPointerChangeListener }

        if (isAlreadyInstalled) return@run

        val listener = JupyterIntervalPointerChangeListener(document, cellLines, { notebookVirtualFile.notebook })
        // Registration is tied to the editor's disposable, so the listener goes away with the
        // editor.
        pointersFactory.changeListeners.addListener(listener, editor.disposable)

        val notebook = notebookVirtualFile.notebook

        // bring the notebook model in sync with the current document intervals
        for ((ordinal, interval) in cellLines.intervals.withIndex()) {
          // For example, with 3 cells and 5 intervals, ordinals 3 and 4 are appended. A cell whose
          // type matches keeps its place and gets new content. A cell whose type differs is
          // removed and re-created.
          if (notebook.cellsCount() <= ordinal) {
            listener.onInserted(notebook, ordinal)
          }
          else if (notebook.getCell(ordinal).cellType == with(JupyterCellLinesProvider.Util) { interval.jupyterCellType }) {
            listener.onEdited(notebook, ordinal)
          }
          else {
            listener.onRemoved(notebook, ordinal)
            listener.onInserted(notebook, ordinal)
          }
        }
        // drop trailing cells that have no matching interval
        listener.onRemoved(notebook, cellLines.intervals.size until notebook.cellsCount())
        // The null event marks a check made by install rather than by an update.
        listener.errorIfCellsNotMatchIntervals(notebook, null)
      }
    }
  }
}
