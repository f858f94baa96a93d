/*
 * Toggle that turns scrolling of a cell's output area on or off for the cell under the mouse.
 * isSelected and setSelected both find the hovered cell through getCell and then read or write its
 * outputs' scrollingEnabled flag. When no editor, hovered interval or cell is found, the toggle
 * reads as off and setting it does nothing. Update runs on a background thread and applies the
 * shared Jupyter updater.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.getJupyterActionUpdater
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.KeepPopupOnPerform
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.DumbAwareToggleAction

internal class JupyterEnableCellOutputScrollingAction private constructor() : DumbAwareToggleAction(), JupyterEditorAction, ActionRemoteBehaviorSpecification.Frontend {
  private val actionUpdater: JupyterActonUpdater = getJupyterActionUpdater()

  init {
    // The popup closes after each toggle.
    templatePresentation.keepPopupOnPerform = KeepPopupOnPerform.Never
  }

  override fun update(e: AnActionEvent) {
    // super.update sets the toggle's selected state first; the Jupyter updater then applies its
    // enabled and visibility rules.
    super.update(e)
    actionUpdater.update(this, e)
  }

  override fun isSelected(e: AnActionEvent): Boolean = getCell(e)?.outputs?.scrollingEnabled?.get() == true

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    getCell(e)?.outputs?.scrollingEnabled?.set(state)
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  /**
   * Maps the hovered interval to its editor cell through the inlay manager; a null at any step
   * means there is no target cell.
   */
  private fun getCell(e: AnActionEvent): EditorCell? {
    val editor = getJupyterEditor(e.dataContext) ?: return null
    val interval = NotebookDataContext.getHoveredInterval(e.dataContext) ?: return null
    return NotebookCellInlayManager.get(editor)?.getCellOrNull(interval)
  }
}
