/*
 * Adapts an existing cell action for a cell border toolbar, where it shows its text. update is
 * passed straight to the wrapped action. actionPerformed first makes the hovered or selected cell
 * interval the only selected cell, then delegates, so the wrapped action runs with that cell as
 * the single selection.
 */
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.project.DumbAwareAction
import kotlin.reflect.KClass

open class NotebookCellBorderActionWrapper(private val action: AnAction) : DumbAwareAction(), JupyterEditorAction {
  init {
    templatePresentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
  }

  /**
   * The action must be registered under an id equal to the class's simple name.
   */
  constructor(cls: KClass<out AnAction>) : this(ActionManager.getInstance().getAction(cls.java.simpleName))

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    action.update(e)
  }

  override fun actionPerformed(event: AnActionEvent) {
    // Nothing happens if no Jupyter editor or no hovered or selected interval is found.
    val editor = event.dataContext.getJupyterEditor() ?: return
    val interval = NotebookDataContext.getHoveredOrSelectedInterval(editor.dataContext) ?: return
    // The selection must change before delegating, because the wrapped action reads its target
    // cell from the selection.
    editor.cellSelectionModel?.selectSingleCell(interval)
    action.actionPerformed(event)
  }
}
