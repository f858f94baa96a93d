/*
 * Copies the selected notebook cells to the clipboard without touching the document. The base
 * class supplies the editor, cell lines and selection, and this action wraps the selected cells in
 * NotebookCellsContents and pushes them out.
 */
package com.intellij.jupyter.core.core.impl.actions.common

import com.intellij.jupyter.core.core.impl.actions.NotebookCellsContents
import com.intellij.jupyter.core.core.impl.actions.select.NotebookCellLinesWithSelectionActionBase
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.impl.EditorImpl

open class NotebookCopyCellAction : NotebookCellLinesWithSelectionActionBase() {
  /**
   * Returns false because copying only reads the selected cells and never edits the document text.
   */
  override fun isModifyingSourceCode(): Boolean = false

  override fun actionPerformed(event: AnActionEvent, editor: EditorImpl, cellLines: NotebookCellLines, cellSelection: NotebookCellSelectionModel) {
    val cellsContents = NotebookCellsContents(editor, cellSelection.selectedCells)
    cellsContents.pushToClipboard()
  }
}
