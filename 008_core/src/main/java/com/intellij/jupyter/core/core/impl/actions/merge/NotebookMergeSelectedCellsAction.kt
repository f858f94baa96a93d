/*
 * Merges the current cell selection inside one write command named after the action's template
 * text. When more than one cell is selected, they are all merged into the primary cell. When one
 * or no cell is selected, the primary cell is merged downward, the same way the merge-below action
 * does it.
 */
package com.intellij.jupyter.core.core.impl.actions.merge

import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil
import com.intellij.jupyter.core.core.impl.actions.select.NotebookCellLinesWithSelectionActionBase
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.impl.EditorImpl

open class NotebookMergeSelectedCellsAction : NotebookCellLinesWithSelectionActionBase() {

  override fun actionPerformed(
    event: AnActionEvent,
    editor: EditorImpl,
    cellLines: NotebookCellLines,
    cellSelection: NotebookCellSelectionModel,
  ) {
    val project = event.project ?: return
    WriteCommandAction.writeCommandAction(project)
      .withName(this.getTemplateText())
      .run<RuntimeException> {
        val selectedCells = cellSelection.getSelectedCells()

        if (selectedCells.size > 1) {
          // The selection is narrowed to the primary cell before mergeCells runs, so only that
          // cell remains selected afterwards. The full list was read earlier, so it is still
          // passed in.
          val primaryCell = cellSelection.getPrimarySelectedCell()
          cellSelection.selectSingleCell(primaryCell)
          NotebookCellLinesActionUtil.mergeCells(editor, primaryCell, selectedCells, NotebookIntervalPointerFactory.getOrNull(editor))
        }
        else {
          // Selections of zero or one cell take this branch, and the direction is always DOWN.
          NotebookCellLinesActionUtil.mergePrimaryCell(editor, cellLines, cellSelection, ActionDestination.DOWN)
        }
      }
  }
}
