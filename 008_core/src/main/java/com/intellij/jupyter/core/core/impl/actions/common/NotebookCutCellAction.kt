/*
 * Cuts the selected cells inside one write command named after the action's template text. The
 * cells' contents are pushed to the clipboard first, then a RemoveOutputsUndoableAction is
 * registered, and only then are the cells removed. Capturing the contents has to come before
 * removal, because afterwards the selected ranges no longer hold that text.
 */
package com.intellij.jupyter.core.core.impl.actions.common

import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesEditorUtils
import com.intellij.jupyter.core.core.impl.actions.NotebookCellsContents
import com.intellij.jupyter.core.core.impl.actions.RemoveOutputsUndoableAction
import com.intellij.jupyter.core.core.impl.actions.select.NotebookCellLinesWithSelectionActionBase
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.impl.EditorImpl

open class NotebookCutCellAction : NotebookCellLinesWithSelectionActionBase() {
  override fun actionPerformed(event: AnActionEvent, editor: EditorImpl, cellLines: NotebookCellLines, cellSelection: NotebookCellSelectionModel) {
    // Without a project no write command can be opened, so the action returns with no effect.
    val project = event.project ?: return
    WriteCommandAction.writeCommandAction(project).withName(templateText).run<Throwable> {
      val selectedCells = cellSelection.selectedCells
      val cellsContents = NotebookCellsContents(editor, selectedCells)
      cellsContents.pushToClipboard()

      // Registered inside the running command, so the undo manager records it within the same
      // undoable step as the removal below.
      UndoManager.getInstance(project).undoableActionPerformed(RemoveOutputsUndoableAction(editor, selectedCells))

      // cutting is a cell removing plus clip board manipulation
      with(NotebookCellLinesEditorUtils) { editor.removeCells(selectedCells) }
    }
  }
}
