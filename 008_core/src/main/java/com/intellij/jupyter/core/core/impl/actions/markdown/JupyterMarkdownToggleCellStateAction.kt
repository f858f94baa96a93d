/*
 * Flips a markdown cell between its rendered view and its source. update first hides the action
 * unless the selected interval is a markdown cell. It then resolves the editor, the inlay manager
 * and the cell, and takes the text and icon from the cell's markdownRendered flag. actionPerformed
 * repeats the same lookup and inverts that flag, so the next update shows the opposite label.
 */
package com.intellij.jupyter.core.core.impl.actions.markdown

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.jupyter.core.jupyter.helper.markdownRendered
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.DumbAwareAction

/**
 * This action is enabled only for markdown cells.
 *
 * If the cell is rendered then this action is visualized with "Edit" (Edit icon)
 * If the cell is not rendered then this action is visualized with "Accept" (Checked icon)
 */
class JupyterMarkdownToggleCellStateAction : DumbAwareAction(), JupyterEditorAction {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  private fun isEnabled(dataContext: DataContext): Boolean {
    // A null interval never equals MARKDOWN, so having no selected cell also counts as disabled.
    return NotebookDataContext.getSelectedCellInterval(dataContext)?.type == NotebookCellLines.CellType.MARKDOWN
  }

  override fun update(e: AnActionEvent) {
    val dataContext = e.getDataContext()

    if (!isEnabled(dataContext)) {
      e.getPresentation().setEnabledAndVisible(false)
      return
    }

    // If any lookup below fails, update returns without touching the presentation, so enabled,
    // visible, text and icon stay as they were.
    val editor = dataContext.getJupyterEditor() ?: return
    val interval = NotebookDataContext.getSelectedCellInterval(dataContext) ?: return
    val cellInlayManager = NotebookCellInlayManager.get(editor) ?: return
    val cell = cellInlayManager.getCell(interval) ?: return
    e.getPresentation().setEnabledAndVisible(true)
    val isRendered = cell.markdownRendered
    // The when covers both Boolean values, so every path that reaches here sets both the text and
    // the icon.
    when (isRendered) {
      false -> {
        e.getPresentation().setText(JupyterBundle.message("action.JupyterMarkdownToggleCellStateAction.accept.text"))
        e.getPresentation().setIcon(AllIcons.Actions.Checked)
      }
      true -> {
        e.getPresentation().setText(JupyterBundle.message("action.JupyterMarkdownToggleCellStateAction.edit.text"))
        e.getPresentation().setIcon(AllIcons.Actions.Edit)
      }
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val dataContext = e.getDataContext()
    val editor = dataContext.getJupyterEditor() ?: return
    val interval = NotebookDataContext.getSelectedCellInterval(dataContext) ?: return
    val cellInlayManager = NotebookCellInlayManager.get(editor) ?: return
    val cell = cellInlayManager.getCell(interval) ?: return

    // The cell type is not checked again here, so this toggles whatever cell the selected interval
    // maps to.
    cell.markdownRendered = !cell.markdownRendered
  }
}
