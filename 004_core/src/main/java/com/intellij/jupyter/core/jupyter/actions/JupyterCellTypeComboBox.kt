/*
 * Toolbar group that shows the type shared by the selected notebook cells. A click opens the
 * registered "JupyterConvertCellActions" group as a popup under the clicked component. The popup
 * shares the event's data context, so the conversion actions in it act on the same selection.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.jupyter.helper.getSelectedJupyterCells
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.ui.popup.JBPopupFactory
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.types.UndefinedJupyterCellTypeProvider
import java.awt.Component
import java.awt.event.InputEvent

class JupyterCellTypeComboBox : DefaultActionGroup(), DumbAware, ActionRemoteBehaviorSpecification.BackendOnly {
  init {
    // isPerformGroup makes a click run actionPerformed instead of expanding the group's own
    // children. The two client properties show the label text in a small toolbar font.
    templatePresentation.apply {
      putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
      putClientProperty(ActionUtil.USE_SMALL_FONT_IN_TOOLBAR, true)
      isPerformGroup = true
    }
  }

  override fun update(e: AnActionEvent) {
    val dataContext = e.dataContext
    // The control is visible only when every selected cell has the same type provider. For
    // example, two code cells and one markdown cell give two distinct providers, singleOrNull
    // returns null, and the control is hidden. No selection at all also hides it.
    val cellTypes = dataContext.getSelectedJupyterCells()?.map { it.cellTypeProvider }?.distinct()
    e.presentation.isEnabledAndVisible = cellTypes?.singleOrNull() != null
    // The undefined provider's text is only a fallback, set while the control is hidden.
    e.presentation.text = (cellTypes?.singleOrNull()?: UndefinedJupyterCellTypeProvider()).presentationText
  }

  override fun actionPerformed(e: AnActionEvent) {
    // The popup needs a Component to anchor to. Events with no input event, or with a source that
    // is not a Component, are ignored.
    val component = when (val inputEvent = e.inputEvent) {
      is InputEvent -> inputEvent.source as? Component ?: return
      else -> return
    }
    JBPopupFactory.getInstance().createActionGroupPopup(
      null,
      createPopupActionGroup(),
      e.dataContext,
      null,
      true,
      null
    ).showUnderneathOf(component)
  }

  private fun createPopupActionGroup(): DefaultActionGroup {
    // The cast fails with an exception if this action id is missing or is not a
    // DefaultActionGroup.
    return ActionManager.getInstance().getAction("JupyterConvertCellActions") as DefaultActionGroup
  }

  /**
   * BGT runs update on a background thread, so the selection is read off the UI thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
