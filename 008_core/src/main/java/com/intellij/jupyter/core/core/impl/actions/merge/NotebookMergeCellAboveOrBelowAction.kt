/*
 * Shared base for merging the primary selected cell in one fixed direction. update lets the base
 * class decide first, then hides the action when the first selected cell sits at the edge it would
 * merge across. actionPerformed wraps NotebookCellLinesActionUtil.mergePrimaryCell in a single
 * write command named after the action's template text, so the merge becomes one undoable step.
 */
package com.intellij.jupyter.core.core.impl.actions.merge

import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil
import com.intellij.jupyter.core.core.impl.actions.select.NotebookCellLinesWithSelectionActionBase
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.impl.EditorImpl

sealed class NotebookMergeCellAboveOrBelowAction(private val direction: ActionDestination) : NotebookCellLinesWithSelectionActionBase() {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

  override fun update(event: AnActionEvent) {
    super.update(event)
    // When the base class has already disabled the action, nothing is checked again.
    if (!event.presentation.isEnabled) return

    // If the editor has no cell selection support, or the selection is missing or empty, the
    // method returns early and keeps whatever state the base class set.
    val editor = NotebookDataContext.getNotebookEditor(event.dataContext)?.takeIf { it.hasCellSelectionModelSupport } ?: return
    val cellSelection = editor.getCellSelectionModel() ?: return
    val selectedCells = cellSelection.getSelectedCells() ?: return

    if (selectedCells.isEmpty()) return

    // Only the first selected cell's ordinal is compared. For example, with 5 intervals, DOWN is
    // hidden when that ordinal is 4 and UP is hidden when it is 0.
    val shouldBeGrayedOut = when (direction) {
      ActionDestination.UP ->  selectedCells.first().ordinal == 0
      ActionDestination.DOWN ->  selectedCells.first().ordinal == NotebookCellLines.get(editor).intervals.size - 1
    }
    if (shouldBeGrayedOut) {
      event.presentation.setEnabledAndVisible(false)
      return
    }
    event.presentation.setEnabledAndVisible(true)
  }

  override fun actionPerformed(
    event: AnActionEvent,
    editor: EditorImpl,
    cellLines: NotebookCellLines,
    cellSelection: NotebookCellSelectionModel,
  ) {
    // Without a project no write command can be built, so the merge is skipped.
    val project = event.project ?: return
    WriteCommandAction.writeCommandAction(project)
      .withName(this.getTemplateText())
      .run<RuntimeException> {
        NotebookCellLinesActionUtil.mergePrimaryCell(editor, cellLines, cellSelection, direction)
      }
  }
}
