/*
 * Toggles a Markdown notebook cell between its rendered view and its editable source. Whether the
 * action shows is decided by two providers added to the shared Jupyter action updater: the
 * selected cell interval must be Markdown, and the editor's inlay manager must hold a cell for
 * that interval. The update body then picks the label and icon from the cell's current rendered
 * flag. actionPerformed resolves the same editor, interval and cell before inverting that flag.
 */
package com.intellij.jupyter.core.core.impl.actions.markdown

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.core.impl.actions.getJupyterActionUpdater
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.jupyter.core.jupyter.helper.getMarkdownRendered
import com.intellij.jupyter.core.jupyter.helper.setMarkdownRendered
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.DumbAwareAction

class JupyterMarkdownToggleCellStateAction : DumbAwareAction(), JupyterEditorAction, ActionRemoteBehaviorSpecification.Frontend {
  override fun update(event: AnActionEvent) {
    actionUpdater.update(action = this, e = event) {
      val dataContext = event.dataContext
      val editor = dataContext.getJupyterEditor() ?: return@update

      val cellInterval = NotebookDataContext.getSelectedCellInterval(dataContext) ?: return@update
      val cell = NotebookCellInlayManager.get(editor)?.getCell(cellInterval) ?: return@update

      // Reached only when the editor, the selected interval and the cell all resolve; any earlier
      // null return skips this line.
      event.presentation.isEnabledAndVisible = true

      val isRendered = cell.getMarkdownRendered()
      // A rendered cell offers Edit, which switches it to source view; an unrendered cell offers
      // Accept with a check icon, which renders it.
      if (isRendered) {
        event.presentation.text = JupyterBundle.message("action.JupyterMarkdownToggleCellStateAction.edit.text")
        event.presentation.icon = AllIcons.Actions.Edit
      }
      else {
        event.presentation.text = JupyterBundle.message("action.JupyterMarkdownToggleCellStateAction.accept.text")
        event.presentation.icon = AllIcons.Actions.Checked
      }
    }
  }

  /**
   * The first provider needs a selected interval of type MARKDOWN; the second needs the inlay
   * manager to have a cell for it, and uses getCellOrNull so a missing cell gives false.
   */
  private val actionUpdater = getJupyterActionUpdater().derive {
    addEnabledAndVisibleProvider { action, event ->
      val dataContext = event.dataContext
      val cellInterval = NotebookDataContext.getSelectedCellInterval(dataContext)
      cellInterval?.type == NotebookCellLines.CellType.MARKDOWN
    }
    addEnabledAndVisibleProvider { action, event ->
      val dataContext = event.dataContext
      val editor = dataContext.getJupyterEditor() ?: return@addEnabledAndVisibleProvider false
      val cellInterval = NotebookDataContext.getSelectedCellInterval(dataContext) ?: return@addEnabledAndVisibleProvider false
      val inlayManager = NotebookCellInlayManager.get(editor)
      val cell = inlayManager?.getCellOrNull(cellInterval)
      cell != null
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val dataContext = e.dataContext
    val editor = dataContext.getJupyterEditor() ?: return
    val cellInterval = NotebookDataContext.getSelectedCellInterval(dataContext) ?: return
    val cell = NotebookCellInlayManager.get(editor)?.getCell(cellInterval) ?: return
    // Flips the same flag that update reads, so running the action twice returns the cell to its
    // starting state.
    cell.setMarkdownRendered(!cell.getMarkdownRendered())
  }

  /**
   * Updates are requested on a background thread rather than the EDT.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }
}
