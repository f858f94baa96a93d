/*
 * Presents the selected Jupyter cells' shared type as a toolbar label and, on click, opens a popup
 * of cell conversion actions. update collapses the selection to its distinct types and shows the
 * action only when there is exactly one type, mapping it to a label. actionPerformed looks up the
 * "JupyterConvertCellActions" group and shows it under the clicked component.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.helper.getSelectedJupyterCells
import com.intellij.openapi.actionSystem.ActionGroup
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

internal class JupyterCellTypeComboBox : DefaultActionGroup(), DumbAware, ActionRemoteBehaviorSpecification.BackendOnly {

  init {
    templatePresentation.apply {
      putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
      putClientProperty(ActionUtil.USE_SMALL_FONT_IN_TOOLBAR, true)
      // Makes the group performable, so a click runs actionPerformed instead of only expanding
      // children.
      isPerformGroup = true
    }
  }

  override fun update(e: AnActionEvent) {
    val dataContext = e.dataContext
    // Null when there is no selection; e.g. two code cells and one markdown cell give [CODE,
    // MARKDOWN], so singleOrNull below is null and the action is hidden.
    val cellTypes = dataContext.getSelectedJupyterCells()?.map { it.cellType }?.distinct()
    e.presentation.isEnabledAndVisible = cellTypes?.singleOrNull() != null

    e.presentation.text =
      when (cellTypes?.singleOrNull() ?: JupyterCellType.UNDEFINED) {
        // Reached for a mixed selection (already hidden above) or a single UNDEFINED type; the
        // existing text is kept.
        JupyterCellType.UNDEFINED -> {
          e.presentation.text
        } // There are cells of different types
        JupyterCellType.MARKDOWN -> JupyterBundle.message("jupyter.cell.type.markdown")
        // RAW, HEADING and HTML cells all share the raw label.
        JupyterCellType.RAW,
        JupyterCellType.HEADING,
        JupyterCellType.HTML,
        -> JupyterBundle.message("jupyter.cell.type.raw")
        JupyterCellType.SQL -> JupyterBundle.message("jupyter.cell.type.sql")
        JupyterCellType.DATA_IMPORT -> JupyterBundle.message("jupyter.cell.type.import.data")
        else -> JupyterBundle.message("jupyter.cell.type.code") // code and other types are shown as code
      }
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Without an AWT component to anchor the popup, nothing is shown.
    val source = e.inputEvent?.source as? Component ?: return

    JBPopupFactory.getInstance()
      .createActionGroupPopup(
        null,
        createPopupActionGroup() as ActionGroup,
        e.dataContext,
        null,
        true,
        null,
      ).showUnderneathOf(source)
  }

  private fun createPopupActionGroup(): DefaultActionGroup {
    return ActionManager.getInstance().getAction("JupyterConvertCellActions") as DefaultActionGroup
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }
}
