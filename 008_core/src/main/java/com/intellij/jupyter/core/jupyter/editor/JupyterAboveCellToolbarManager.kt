package com.intellij.jupyter.core.jupyter.editor

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Key

/**
 * Keeps the cell toolbar above the cell that holds the primary caret: the toolbar follows the
 * caret from cell to cell.
 */
class JupyterAboveCellToolbarManager private constructor(private val editor: EditorImpl) : CaretListener {
  /**
   * The cell the toolbar is shown above, or null before the caret first enters a cell.
   */
  var toolbarCell: NotebookCellLines.Interval? = null
    private set

  override fun caretPositionChanged(event: CaretEvent) {
    // Null when the editor has no cell selection model, in which case the toolbar has no cell.
    toolbarCell = editor.getCellSelectionModel()?.primarySelectedCell
  }

  companion object {
    private val KEY = Key.create<JupyterAboveCellToolbarManager>("JupyterAboveCellToolbarManager")

    fun install(editor: EditorImpl) {
      // Installing twice would add a second caret listener, so the existing manager is kept.
      if (editor.getUserData(KEY) != null) return
      val manager = JupyterAboveCellToolbarManager(editor)
      editor.putUserData(KEY, manager)
      editor.caretModel.addCaretListener(manager)
    }

    fun get(editor: EditorImpl): JupyterAboveCellToolbarManager? = editor.getUserData(KEY)
  }
}
