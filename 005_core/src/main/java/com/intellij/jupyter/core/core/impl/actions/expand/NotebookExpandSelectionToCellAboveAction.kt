/*
 * Extends the notebook cell selection by one cell upward. The base class supplies the editor, cell
 * lines and selection model, and the work is handed to the shared expandSelection helper with the
 * UP direction.
 */
package com.intellij.jupyter.core.core.impl.actions.expand

import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil
import com.intellij.jupyter.core.core.impl.actions.select.NotebookCellLinesWithSelectionActionBase
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.impl.EditorImpl

class NotebookExpandSelectionToCellAboveAction : NotebookCellLinesWithSelectionActionBase() {
  /**
   * Stays available in read-only editors; only the selection model and cell lines are passed on,
   * with no text to insert.
   */
  override val availableInReadOnly: Boolean = true

  override fun actionPerformed(event: AnActionEvent, editor: EditorImpl, cellLines: NotebookCellLines, cellSelection: NotebookCellSelectionModel) {
    NotebookCellLinesActionUtil.expandSelection(editor, cellLines, cellSelection, ActionDestination.UP)
  }
}
