/*
 * Clipboard payload for notebook cells: the joined cell text, plus optional copied intervals,
 * per-cell Jupyter data and language. invoke builds it from an editor's cells, pushToClipboard
 * wraps it in NotebookCellsTransferable, and fromClipboard reads it back. Reading prefers this
 * class's own flavor and falls back to plain text, which is turned into a single cell by prefixing
 * the cell header.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.language
import com.intellij.lang.Language
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getText
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.editor.impl.EditorImpl
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable

class NotebookCellsContents(
  val rawText: String,
  val copiedIntervals: List<NotebookCellLines.Interval>? = null,
  val jupyterCells: List<JupyterCellData>? = null,
  val language: Language? = null
) {
  fun pushToClipboard() {
    CopyPasteManager.getInstance().setContents(NotebookCellsTransferable(this))
  }

  /**
   * Only the jupyterCells list is rebuilt, each element through copyWithSoftRef; rawText,
   * intervals and language are passed on as they are.
   */
  fun copyWithSoftRef(): NotebookCellsContents {
    return NotebookCellsContents(this.rawText, this.copiedIntervals, this.jupyterCells?.map { it.copyWithSoftRef() }, this.language)
  }

  companion object {
    val flavor: DataFlavor = DataFlavor(NotebookCellsContents::class.java, "class: NotebookCellsContents")
    private const val CELL_HEADER: String = "#%%"

    /**
     * Computed on each access from the current clipboard contents; null when the clipboard is
     * empty or offers neither flavor.
     */
    val fromClipboard: NotebookCellsContents?
      get() {
        val transferable = CopyPasteManager.getInstance().contents ?: return null
        val ourData = transferable.safeGetData<NotebookCellsContents>(flavor)
        if (ourData != null) return ourData

        // Foreign text such as "x = 1" becomes "#%%\nx = 1", while text already starting with
        // "#%%" is kept unchanged.
        val firstText = transferable.safeGetData<String>(DataFlavor.stringFlavor)
        return firstText?.let { NotebookCellsContents(addCellHeader(it)) }
      }

    operator fun invoke(editor: EditorImpl, cells: List<NotebookCellLines.Interval>): NotebookCellsContents {
      // Cell texts are joined with one newline, so two cells "a" and "b" give "a\nb".
      val rawText = cells.joinToString("\n") { editor.document.getText(it) }
      val virtualFile = editor.virtualFile?.let(BackedNotebookVirtualFile::takeIfBacked)
      // Each interval's ordinal indexes the full computed cell list, so the intervals must match
      // that list's order; jupyterCells stays null when the file is not backed.
      val jupyterCells = virtualFile?.notebook?.computeCells()
        ?.let { allCells -> cells.map { JupyterCellData(allCells[it.ordinal]) }.toList() }
      val language = runReadAction { editor.language }

      return NotebookCellsContents(rawText, cells, jupyterCells, language)
    }

    private fun addCellHeader(code: String): String =
      if (code.startsWith(CELL_HEADER)) code
      else "$CELL_HEADER\n$code"

    /**
     * Extracts data from a `Transferable` instance
     * @param flavor The `DataFlavor` to retrieve data for
     * @return The data associated with the specified flavor, or `null` if the data is not supported
     * or the data is not of the expected type
     */
    private inline fun <reified T> Transferable.safeGetData(flavor: DataFlavor): T? =
      if (isDataFlavorSupported(flavor)) getTransferData(flavor) as? T else null
  }
}
