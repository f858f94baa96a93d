/*
 * Grows the notebook cell selection by one cell downward by passing the editor, cell lines and
 * selection model to NotebookCellLinesActionUtil.expandSelection with direction DOWN.
 */
package com.intellij.jupyter.core.core.impl.actions.expand

import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil
import com.intellij.jupyter.core.core.impl.actions.select.NotebookCellLinesWithSelectionActionBase
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.impl.EditorImpl

internal open class NotebookExpandSelectionToCellBelowAction : NotebookCellLinesWithSelectionActionBase() {
  /**
   * Returns false because the action changes only which cells are selected and never edits the
   * document text.
   */
  override fun isModifyingSourceCode(): Boolean = false

  override fun actionPerformed(
    event: AnActionEvent,
    editor: EditorImpl,
    cellLines: NotebookCellLines,
    cellSelection: NotebookCellSelectionModel,
  ) {
    NotebookCellLinesActionUtil.expandSelection(editor, cellLines, cellSelection, ActionDestination.DOWN)
  }
}
