/*
 * Deletes the selected cells in one named write command and then redraws cell views that the
 * removal can leave stale. It implements RequiresCellViewUpdate, whose updateAffectedCells redraws
 * given cell ordinals. The first cell is refreshed when the primary selection sits at ordinal 0,
 * and the primary cell's ordinal is refreshed when that cell reaches the document's last line.
 */
package com.intellij.jupyter.core.core.impl.actions.common

import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesEditorUtils
import com.intellij.jupyter.core.core.impl.actions.RemoveOutputsUndoableAction
import com.intellij.jupyter.core.core.impl.actions.RequiresCellViewUpdate
import com.intellij.jupyter.core.core.impl.actions.select.NotebookCellLinesWithSelectionActionBase
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.impl.EditorImpl

open class NotebookDeleteCellAction : NotebookCellLinesWithSelectionActionBase(), RequiresCellViewUpdate {
  override fun actionPerformed(event: AnActionEvent, editor: EditorImpl, cellLines: NotebookCellLines, cellSelection: NotebookCellSelectionModel) {
    // Without a project there is no write command to run, so nothing is deleted.
    val project = event.project ?: return
    WriteCommandAction.writeCommandAction(project).withName(templateText).run<Throwable> {
      val cellsToRemove = cellSelection.selectedCells

      // Recorded in the same command as the removal, so one undo covers both.
      UndoManager.getInstance(project).undoableActionPerformed(RemoveOutputsUndoableAction(editor, cellsToRemove))

      with(NotebookCellLinesEditorUtils) { editor.removeCells(cellsToRemove) }

      if (cellSelection.primarySelectedCell.ordinal == 0) {
        // refresh the view of the first cell
        updateAffectedCells(editor, listOf(0))
      }
      if (cellSelection.primarySelectedCell.lines.last == editor.document.lineCount - 1) {
        // refresh the view of the cell at the end of the document
        updateAffectedCells(editor, listOf(cellSelection.primarySelectedCell.ordinal))
      }
    }
  }
}
