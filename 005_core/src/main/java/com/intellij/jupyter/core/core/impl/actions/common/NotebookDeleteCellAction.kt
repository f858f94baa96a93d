/*
 * Deletes the selected notebook cells without touching the clipboard. Within one write command it
 * registers a RemoveOutputsUndoableAction holding their data and removes the cells. It then
 * refreshes cell views when the primary selected cell was first, or when it ended on the
 * document's last line.
 */
package com.intellij.jupyter.core.core.impl.actions.common

import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesEditorUtils
import com.intellij.jupyter.core.core.impl.actions.RemoveOutputsUndoableAction
import com.intellij.jupyter.core.core.impl.actions.RequiresCellViewUpdate
import com.intellij.jupyter.core.core.impl.actions.select.NotebookCellLinesWithSelectionActionBase
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.impl.EditorImpl

open class NotebookDeleteCellAction : NotebookCellLinesWithSelectionActionBase(), RequiresCellViewUpdate, ActionRemoteBehaviorSpecification.Frontend {

  override fun actionPerformed(event: AnActionEvent, editor: EditorImpl, cellLines: NotebookCellLines, cellSelection: NotebookCellSelectionModel) {
    // Without a project no write command can be opened, so the action just returns.
    val project = event.project ?: return
    WriteCommandAction.writeCommandAction(project).withName(templateText).run<RuntimeException> {
      val removedCells = cellSelection.selectedCells
      val undoableAction = RemoveOutputsUndoableAction(editor, removedCells)
      UndoManager.getInstance(project).undoableActionPerformed(undoableAction)
      NotebookCellLinesEditorUtils.removeCells(editor, removedCells)
      // When the primary cell had ordinal 0, the cell now at ordinal 0 is refreshed through
      // updateAffectedCells.
      if (cellSelection.primarySelectedCell.ordinal == 0) {
        updateAffectedCells(editor, listOf(0))
      }
      // For a 10-line document lineCount - 1 is 9, so a primary cell whose lines end at 9 makes
      // its ordinal refresh; both checks can fire for the same deletion.
      if (cellSelection.primarySelectedCell.lines.last == editor.document.lineCount - 1) {
        updateAffectedCells(editor, listOf(cellSelection.primarySelectedCell.ordinal))
      }
    }
  }
}
