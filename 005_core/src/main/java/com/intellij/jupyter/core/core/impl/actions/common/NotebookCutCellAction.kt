/*
 * Cuts the selected notebook cells. Inside one write command named after the action, it copies
 * them to the clipboard, registers a RemoveOutputsUndoableAction that can restore their data, and
 * then removes them from the editor. If the event has no project, nothing happens.
 */
package com.intellij.jupyter.core.core.impl.actions.common

import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesEditorUtils
import com.intellij.jupyter.core.core.impl.actions.NotebookCellsContents
import com.intellij.jupyter.core.core.impl.actions.RemoveOutputsUndoableAction
import com.intellij.jupyter.core.core.impl.actions.select.NotebookCellLinesWithSelectionActionBase
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.impl.EditorImpl

/**
 * Deletes selected cell(s) while placing them into the buffer
 */
open class NotebookCutCellAction : NotebookCellLinesWithSelectionActionBase(), ActionRemoteBehaviorSpecification.Frontend {

  override fun actionPerformed(event: AnActionEvent, editor: EditorImpl, cellLines: NotebookCellLines, cellSelection: NotebookCellSelectionModel) {
    val project = event.project ?: return
    // The steps share one command, so a single undo reverts the whole cut.
    WriteCommandAction.writeCommandAction(project).withName(templateText).run<RuntimeException> {
      val removedCells = cellSelection.selectedCells
      // Contents are captured here, while the intervals still describe cells in the document;
      // after removeCells they would not.
      val clipboardData = NotebookCellsContents(editor, removedCells)
      clipboardData.pushToClipboard()
      // The undo action takes its own snapshot at construction, also before the removal.
      val undoableAction = RemoveOutputsUndoableAction(editor, removedCells)

      // Registered ahead of removeCells inside the same command, so undoing the command also runs
      // this action's undo.
      UndoManager.getInstance(project).undoableActionPerformed(undoableAction)
      NotebookCellLinesEditorUtils.removeCells(editor, removedCells)
    }
  }
}
