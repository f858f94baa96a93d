/*
 * A toolbar action group that labels itself with the type of the selected notebook cells. When
 * clicked, it opens the registered cell-conversion action group as a popup under the clicked
 * component. It is enabled and visible only when all selected cells share one type.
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
import java.awt.Component
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

internal class JupyterCellTypeComboBox : DefaultActionGroup(),
                                         DumbAware,
                                         ActionRemoteBehaviorSpecification.BackendOnly {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  init {
    templatePresentation.apply {
      // setPerformGroup makes a click run actionPerformed instead of expanding children, and the
      // two client properties show the label as small text in the toolbar.
      putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
      putClientProperty(ActionUtil.USE_SMALL_FONT_IN_TOOLBAR, true)
      setPerformGroup(true)
    }
  }

  override fun update(e: AnActionEvent) {
    val dataContext = e.dataContext
    // distinct reduces the selection to its set of types. For example, two code cells and one
    // markdown cell give two types, so singleOrNull returns null and the group is hidden.
    val cellTypes = dataContext.getSelectedJupyterCells()?.map { it.cellType }?.distinct()
    e.presentation.setEnabledAndVisible(cellTypes?.singleOrNull() != null)
    val cellType = cellTypes?.singleOrNull() ?: JupyterCellType.UNDEFINED
    e.presentation.text = when (cellType) {
      // UNDEFINED also covers a mixed or empty selection, which keeps the current text.
      JupyterCellType.UNDEFINED -> e.presentation.text
      JupyterCellType.MARKDOWN -> JupyterBundle.message("jupyter.cell.type.markdown")
      // Raw, heading and HTML cells all share the raw label.
      JupyterCellType.RAW,
      JupyterCellType.HEADING,
      JupyterCellType.HTML -> JupyterBundle.message("jupyter.cell.type.raw")
      JupyterCellType.SQL -> JupyterBundle.message("jupyter.cell.type.sql")
      JupyterCellType.DATA_INPUT -> JupyterBundle.message("jupyter.cell.type.import.data")
      // Support something new & unknown nbformats
      else -> JupyterBundle.message("jupyter.cell.type.code")
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Without an input event whose source is an AWT component, there is nothing to anchor the
    // popup under, so the action does nothing.
    val inputEvent = e.inputEvent ?: return
    val component = inputEvent.source as? Component ?: return

    val popup = JBPopupFactory.getInstance().createActionGroupPopup(
      null,
      createPopupActionGroup(),
      e.dataContext,
      null,
      true,
      null)
    popup.showUnderneathOf(component)
  }

  private fun createPopupActionGroup(): DefaultActionGroup {
    return ActionManager.getInstance().getAction("JupyterConvertCellActions") as DefaultActionGroup
  }
}
