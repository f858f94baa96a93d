/*
 * Switches a rendered markdown cell back to source editing. update shows the action only while the
 * selected cell's markdownRendered flag is true. actionPerformed puts the editor in EDIT mode,
 * shows the caret row, and then clears that flag. Both paths resolve the editor, the selected cell
 * interval, the inlay manager and the cell in the same order, and they stop quietly as soon as one
 * of them is missing.
 */
package com.intellij.jupyter.core.core.impl.actions.markdown

import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.jupyter.core.jupyter.helper.markdownRendered
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.setMode
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.DumbAwareAction

internal class JupyterMarkdownSetEditModeAction : DumbAwareAction(), JupyterEditorAction, ActionRemoteBehaviorSpecification.Frontend {
  override fun actionPerformed(e: AnActionEvent) {
    val dataContext = e.getDataContext()
    val editor = dataContext.getJupyterEditor() ?: return
    val interval = NotebookDataContext.getSelectedCellInterval(dataContext) ?: return
    // The mode and caret-row changes happen before the inlay manager and cell lookups, so they
    // still apply when no cell is found afterwards.
    editor.setMode(NotebookEditorMode.EDIT)
    editor.getSettings().isCaretRowShown = true
    val cellInlayManager = NotebookCellInlayManager.get(editor) ?: return
    val cell = cellInlayManager.getCell(interval) ?: return
    cell.markdownRendered = false
  }

  override fun update(event: AnActionEvent) {
    val presentation = event.getPresentation()
    val dataContext = event.getDataContext()
    // Enabled and visible are set together, so the action is hidden, not just grayed out, whenever
    // isEnabled is false.
    presentation.setEnabledAndVisible(isEnabled(dataContext))
  }

  private fun isEnabled(dataContext: DataContext): Boolean {
    val editor = dataContext.getJupyterEditor() ?: return false
    val interval = NotebookDataContext.getSelectedCellInterval(dataContext) ?: return false
    val cellInlayManager = NotebookCellInlayManager.get(editor) ?: return false
    val cell = cellInlayManager.getCell(interval) ?: return false
    // Returns the flag itself, so a cell already shown as source hides the action.
    return cell.markdownRendered
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    // The update checks run on a background thread rather than the EDT.
    return ActionUpdateThread.BGT
  }
}
