/*
 * Switches a rendered Markdown cell back to editing. The derived updater enables and shows the
 * action only when isEnabled finds a Jupyter editor, a selected cell interval and an inlay cell
 * whose markdownRendered flag is true. actionPerformed repeats the same lookup chain, puts the
 * editor into EDIT mode, shows the caret row, clears markdownRendered on the cell and scrolls the
 * caret into view. Update runs on the background thread, and the action declares frontend remote
 * behaviour.
 */
package com.intellij.jupyter.core.core.impl.actions.markdown

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.jupyterActionUpdater
import com.intellij.jupyter.core.jupyter.helper.jupyterEditor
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
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.project.DumbAwareAction

internal class JupyterMarkdownSetEditModeAction : DumbAwareAction(), JupyterEditorAction, ActionRemoteBehaviorSpecification.Frontend {
  private val actionUpdater: JupyterActonUpdater = jupyterActionUpdater.derive {
    addEnabledAndVisibleProvider { _, event ->
      isEnabled(event.dataContext)
    }
  }

  override fun update(event: AnActionEvent) {
    actionUpdater.update(this, event)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val editor = e.dataContext.jupyterEditor ?: return
    val interval = NotebookDataContext.getSelectedCellInterval(e.dataContext) ?: return
    // The mode and caret-row changes come before the cell lookup, so they still apply when no
    // inlay cell is found for the interval.
    setMode(editor, NotebookEditorMode.EDIT)
    editor.settings.isCaretRowShown = true

    val cell = NotebookCellInlayManager.get(editor)?.getCell(interval) ?: return
    cell.markdownRendered = false

    editor.scrollingModel.scrollToCaret(ScrollType.MAKE_VISIBLE)
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  /**
   * Any missing link (editor, selection, inlay manager or cell) yields false, which hides and
   * disables the action.
   */
  private fun isEnabled(dataContext: DataContext): Boolean {
    val editor = dataContext.jupyterEditor ?: return false
    val interval = NotebookDataContext.getSelectedCellInterval(dataContext) ?: return false

    val cell = NotebookCellInlayManager.get(editor)?.getCell(interval) ?: return false
    return cell.markdownRendered
  }
}
