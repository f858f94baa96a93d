/*
 * Pastes clipboard cells above the selection. When the event has a project, it calls
 * NotebookCellLinesActionUtil.pasteCell with ActionDestination.UP inside a write command named
 * after the action, so the paste becomes one undoable step. Reading the clipboard and placing the
 * cells is left to pasteCell.
 */
package com.intellij.jupyter.core.core.impl.actions.common

import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil
import com.intellij.jupyter.core.core.impl.actions.select.NotebookCellLinesWithSelectionActionBase
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.impl.EditorImpl

open class NotebookPasteCellAboveAction : NotebookCellLinesWithSelectionActionBase(), ActionRemoteBehaviorSpecification.Frontend {

  override fun actionPerformed(event: AnActionEvent, editor: EditorImpl, cellLines: NotebookCellLines, cellSelection: NotebookCellSelectionModel) {
    // Without a project no write command can be opened, so the action just returns.
    val project = event.project ?: return
    WriteCommandAction.writeCommandAction(project).withName(templateText).run<RuntimeException> {
      // UP is the only difference from NotebookPasteCellAction, which passes DOWN.
      NotebookCellLinesActionUtil.pasteCell(project, editor, cellLines, cellSelection, ActionDestination.UP)
    }
  }
}
