// Stand-in for the host's notebook entries of a data context: the notebook editor and the hovered or selected cell.
package com.intellij.notebooks.visualization.context

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.editor.impl.EditorImpl

object NotebookDataContext {
  /** The cell under the mouse or the one an action was invoked on. */
  val NOTEBOOK_CELL_LINES_INTERVAL: DataKey<NotebookCellLines.Interval> = DataKey.create("NOTEBOOK_CELL_LINES_INTERVAL")
  val NOTEBOOK_CELL_INSERT_ABOVE: DataKey<Boolean> = DataKey.create("NOTEBOOK_CELL_INSERT_ABOVE")
  val SHOW_TEXT: DataKey<Boolean> = DataKey.create("NOTEBOOK_SHOW_TEXT")
  /** The cell output under the mouse or the one an action was invoked on. */
  val NOTEBOOK_CELL_OUTPUT_DATA_KEY: DataKey<com.intellij.notebooks.visualization.ui.EditorCellOutput> = DataKey.create("NOTEBOOK_CELL_OUTPUT_DATA_KEY")

  /** The context's editor when it shows a notebook. */
  fun getNotebookEditor(dataContext: DataContext): EditorImpl? =
    (dataContext.getData(CommonDataKeys.EDITOR) as? EditorImpl)?.takeIf { NotebookCellLines.hasSupport(it) }

  val DataContext.notebookEditor: EditorImpl?
    @JvmName("notebookEditorProperty") get() = getNotebookEditor(this)

  fun getHoveredInterval(dataContext: DataContext): NotebookCellLines.Interval? = dataContext.getData(NOTEBOOK_CELL_LINES_INTERVAL)

  /** The primary selected cell of the context's notebook editor. */
  fun getSelectedCellInterval(dataContext: DataContext): NotebookCellLines.Interval? =
    getNotebookEditor(dataContext)?.getCellSelectionModel()?.primarySelectedCell

  val DataContext.selectedCellInterval: NotebookCellLines.Interval?
    @JvmName("selectedCellIntervalProperty") get() = getSelectedCellInterval(this)

  fun getHoveredOrSelectedInterval(dataContext: DataContext): NotebookCellLines.Interval? =
    getHoveredInterval(dataContext) ?: getSelectedCellInterval(dataContext)
}
