/*
 * Moves the notebook cell selection one cell up or down. The sealed constructor fixes the
 * direction for each subclass. update enables the action whenever a notebook editor is present,
 * and actionPerformed delegates the move to JupyterActionHelper.performSelectCell. As an
 * ActionPromoter, the action withdraws itself from shortcut dispatch when no cell interval is
 * selected.
 */
package com.intellij.jupyter.core.core.impl.actions.select

import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.jupyter.core.jupyter.helper.JupyterActionHelper
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.notebooks.visualization.context.NotebookDataContext.notebookEditor
import com.intellij.openapi.actionSystem.ActionPromoter
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.DumbAwareAction

sealed class NotebookSelectCellBelowOrAboveAction(private val direction: ActionDestination)
  : DumbAwareAction(), JupyterEditorAction, ActionPromoter {

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(event: AnActionEvent) {
    val presentation = event.presentation
    // Unlike the selection base class, this does not check for cell selection model support.
    presentation.isEnabled = event.dataContext.notebookEditor != null
  }

  override fun actionPerformed(event: AnActionEvent) {
    JupyterActionHelper.performSelectCell(event.dataContext, direction)
  }

  override fun suppress(actions: MutableList<out AnAction>, context: DataContext): List<NotebookSelectCellBelowOrAboveAction>? {
    // A returned action is suppressed, so with no selected interval, other actions bound to the
    // same shortcut handle the key; returning null suppresses nothing.
    return if (NotebookDataContext.getSelectedCellInterval(context) == null) listOf(this)
    else null
  }
}
