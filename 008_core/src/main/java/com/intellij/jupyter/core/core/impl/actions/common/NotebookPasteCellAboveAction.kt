/*
 * Pastes clipboard cells above the current selection. It opens a write command named after the
 * action's template text and hands the editor, cell lines and selection to
 * NotebookCellLinesActionUtil.pasteCell with ActionDestination.UP.
 */
package com.intellij.jupyter.core.core.impl.actions.common

import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil
import com.intellij.jupyter.core.core.impl.actions.select.NotebookCellLinesWithSelectionActionBase
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.impl.EditorImpl

open class NotebookPasteCellAboveAction : NotebookCellLinesWithSelectionActionBase() {
  override fun actionPerformed(event: AnActionEvent, editor: EditorImpl, cellLines: NotebookCellLines, cellSelection: NotebookCellSelectionModel) {
    // With no project the write command cannot be created, so the action quietly does nothing.
    val project = event.project ?: return

    WriteCommandAction.writeCommandAction(project).withName(templateText).run<Throwable> {
      NotebookCellLinesActionUtil.pasteCell(project, editor, cellLines, cellSelection, ActionDestination.UP)
    }
  }
}
