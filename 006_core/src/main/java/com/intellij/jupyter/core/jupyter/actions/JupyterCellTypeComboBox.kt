/*
 * Provides a toolbar group, labelled with the type of the selected notebook cells, that opens a
 * popup of cell conversion actions when clicked. update reads the selected cells to decide
 * visibility and the label. actionPerformed anchors the popup under the clicked component and
 * fills it from the registered "JupyterConvertCellActions" group.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.helper.getSelectedJupyterCells
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.ui.popup.JBPopupFactory
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import java.awt.Component

class JupyterCellTypeComboBox : DefaultActionGroup(), DumbAware, ActionRemoteBehaviorSpecification.BackendOnly {
  init {
    // The label shows as toolbar text in a small font.
    templatePresentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
    templatePresentation.putClientProperty(ActionUtil.USE_SMALL_FONT_IN_TOOLBAR, true)
    // With isPerformGroup, a click runs actionPerformed instead of expanding the group's own
    // children.
    templatePresentation.isPerformGroup = true
  }

  override fun update(e: AnActionEvent) {
    val dataContext = e.dataContext
    // This is null when there is no selection, and otherwise lists each selected cell type once.
    val cellTypes = getSelectedJupyterCells(dataContext)?.map { it.cellType }?.distinct()

    // The combo box shows only when every selected cell has the same type; an empty or mixed
    // selection hides it.
    e.presentation.isEnabledAndVisible = cellTypes?.singleOrNull() != null

    // UNDEFINED stands in for a missing single type and keeps the current text.
    e.presentation.text = when (cellTypes?.singleOrNull() ?: JupyterCellType.UNDEFINED) {
      JupyterCellType.CODE -> JupyterBundle.message("jupyter.cell.type.code")
      JupyterCellType.MARKDOWN -> JupyterBundle.message("jupyter.cell.type.markdown")
      // Raw, heading and HTML cells share the raw label.
      JupyterCellType.RAW, JupyterCellType.HEADING, JupyterCellType.HTML -> JupyterBundle.message("jupyter.cell.type.raw")
      JupyterCellType.SQL -> JupyterBundle.message("jupyter.cell.type.sql")
      JupyterCellType.UNDEFINED -> e.presentation.text

      JupyterCellType.DATA_INPUT -> JupyterBundle.message("jupyter.cell.type.import.data")

      JupyterCellType.CHECKBOX -> JupyterBundle.message("jupyter.cell.type.checkbox")
      JupyterCellType.TEXT_FIELD -> JupyterBundle.message("jupyter.cell.type.text")
      JupyterCellType.DROPDOWN -> JupyterBundle.message("jupyter.cell.type.dropdown")
      JupyterCellType.NUMBER_FIELD -> JupyterBundle.message("jupyter.cell.type.number")
      else -> JupyterBundle.message("jupyter.cell.type.code")
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    // The popup needs a Component to anchor to, so without an input event from one the click does
    // nothing.
    val source = e.inputEvent?.source as? Component ?: return
    val popup = JBPopupFactory.getInstance().createActionGroupPopup(
      null,
      createPopupActionGroup(),
      e.dataContext,
      null,
      true,
      null
    )

    popup.showUnderneathOf(source)
  }

  private fun createPopupActionGroup(): DefaultActionGroup =
    ActionManager.getInstance().getAction("JupyterConvertCellActions") as DefaultActionGroup

  /**
   * update runs on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
