/*
 * Toggles a Markdown cell between its rendered and editing states and labels itself by the current
 * state. The derived updater has two gates: the selected interval must be of MARKDOWN type, and
 * the inlay manager must hold a cell for it. The update block then looks up editor, interval and
 * cell again. When all three are found, it forces the action enabled and visible and picks text
 * and icon from markdownRendered. actionPerformed repeats the lookup and flips the flag.
 */
package com.intellij.jupyter.core.core.impl.actions.markdown

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.jupyterActionUpdater
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.helper.jupyterEditor
import com.intellij.jupyter.core.jupyter.helper.markdownRendered
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.DumbAwareAction

internal class JupyterMarkdownToggleCellStateAction : DumbAwareAction(), JupyterEditorAction, ActionRemoteBehaviorSpecification.Frontend {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(event: AnActionEvent) {
    // If any lookup in this block fails it returns early and sets nothing, so the presentation
    // keeps whatever the updater's providers decided.
    actionUpdater.update(this, event) {
      val dataContext = event.dataContext
      val editor = dataContext.jupyterEditor ?: return@update
      val interval = NotebookDataContext.getSelectedCellInterval(dataContext) ?: return@update

      val cell = NotebookCellInlayManager.get(editor)?.getCell(interval) ?: return@update
      event.presentation.isEnabledAndVisible = true

      // A rendered cell offers the edit text with the Edit icon, and an unrendered one offers the
      // accept text with the Checked icon.
      when (cell.markdownRendered) {
        true -> {
          event.presentation.text = JupyterBundle.message("action.JupyterMarkdownToggleCellStateAction.edit.text")
          event.presentation.icon = AllIcons.Actions.Edit
        }
        false -> {
          event.presentation.text = JupyterBundle.message("action.JupyterMarkdownToggleCellStateAction.accept.text")
          event.presentation.icon = AllIcons.Actions.Checked
        }
      }
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val editor = e.dataContext.jupyterEditor ?: return
    val interval = NotebookDataContext.getSelectedCellInterval(e.dataContext) ?: return

    val cell = NotebookCellInlayManager.get(editor)?.getCell(interval) ?: return
    // A missing editor, selection or cell makes this a no-op; otherwise true becomes false and
    // false becomes true.
    cell.markdownRendered = !cell.markdownRendered
  }

  /**
   * Declared after the methods but initialised during construction, so it exists before any update
   * call.
   */
  private val actionUpdater: JupyterActonUpdater = jupyterActionUpdater.derive {
    addEnabledAndVisibleProvider { _, event ->
      NotebookDataContext.getSelectedCellInterval(event.dataContext)?.type == NotebookCellLines.CellType.MARKDOWN
    }

    addEnabledAndVisibleProvider { _, event ->
      val dataContext = event.dataContext
      val editor = dataContext.jupyterEditor ?: return@addEnabledAndVisibleProvider false
      val interval = NotebookDataContext.getSelectedCellInterval(dataContext) ?: return@addEnabledAndVisibleProvider false
      // Passes only when a cell is registered for the interval, so a MARKDOWN interval with no
      // inlay cell leaves the action hidden.
      NotebookCellInlayManager.get(editor)?.getCellOrNull(interval) != null
    }
  }
}
