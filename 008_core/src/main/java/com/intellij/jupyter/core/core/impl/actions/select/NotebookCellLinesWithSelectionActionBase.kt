/*
 * Provides a base for notebook actions that need an editor with cell selection support. update
 * enables the action only when such an editor is in the data context. The final actionPerformed
 * first checks editing permission if isModifyingSourceCode is true. It then resolves the editor,
 * its cell lines and its selection model, and hands them to the abstract four-argument overload.
 * If the permission check fails or any of these is missing, the action stops without doing
 * anything. Read-only subclasses override isModifyingSourceCode to return false so the permission
 * check is skipped.
 */
package com.intellij.jupyter.core.core.impl.actions.select

import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.notebooks.visualization.context.NotebookDataContext.notebookEditor
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.notebooks.visualization.isEditingAllowed
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.DumbAwareAction

abstract class NotebookCellLinesWithSelectionActionBase : DumbAwareAction(), JupyterEditorAction {
  /**
   * With BGT, update runs on a background thread, so it should only read from the data context.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(event: AnActionEvent) {
    val presentation = event.presentation

    // This uses the same filter as actionPerformed, so the action is enabled exactly when the
    // guarded overload can get an editor.
    val notebookEditor = event.dataContext.notebookEditor?.takeIf { it.hasCellSelectionModelSupport }
    presentation.isEnabled = notebookEditor != null
  }

  /**
   * Whether the action modifies the notebook source.
   * When `true`, the action runs only if [isEditingAllowed] permits editing.
   */
  open fun isModifyingSourceCode(): Boolean {
    return true
  }

  /**
   * [actionPerformed] here is a "guarded" version,
   * which will be called only after [isEditingAllowed] when [isModifyingSourceCode] is `true`.
   */
  abstract fun actionPerformed(event: AnActionEvent,
                               editor: EditorImpl,
                               cellLines: NotebookCellLines,
                               cellSelection: NotebookCellSelectionModel)

  final override fun actionPerformed(event: AnActionEvent) {
    if (isModifyingSourceCode()) {
      // The permission check runs before the editor lookup, so a refused edit aborts even when a
      // suitable editor exists.
      if (!isEditingAllowed(event)) return
    }

    val notebookEditor = event.dataContext.notebookEditor?.takeIf { it.hasCellSelectionModelSupport } ?: return

    val cellLines = NotebookCellLines.get(notebookEditor)
    // If the model is null despite the support flag, nothing runs.
    val cellSelectionModel = notebookEditor.cellSelectionModel ?: return

    actionPerformed(event, notebookEditor, cellLines, cellSelectionModel)
  }
}
