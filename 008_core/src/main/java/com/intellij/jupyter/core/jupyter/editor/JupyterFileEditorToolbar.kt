/*
 * Builds the header bar shown above a Jupyter editor from two action toolbars, filled from
 * registered action groups and laid out on the left and right. Both toolbars target the given
 * context component, so their actions take their data context from it. The two public methods
 * search the toolbars' existing buttons by action id: one anchors a balloon on the server chooser
 * button, and the other finds the visible restart-kernel button.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.jupyter.ui.BalloonStyle
import com.intellij.jupyter.core.jupyter.ui.showBalloon
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.intellij.openapi.editor.impl.EditorHeaderComponent
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.components.TwoSideComponent
import java.awt.BorderLayout
import javax.swing.JComponent

class JupyterFileEditorToolbar(toolbarContextComponent: JComponent) : EditorHeaderComponent() {

  /**
   * The cast throws if this action id is missing or is not registered as an ActionGroup; the same
   * holds for the other two groups.
   */
  private val leftToolbar = with(ActionManager.getInstance()) {
    val editorActionsLeft = getAction("JupyterEditorLeftToolbarActions") as ActionGroup
    createActionToolbar("EditorToolbar", editorActionsLeft, true)
  }

  private val rightToolbar = with(ActionManager.getInstance()) {
    val editorActionsRight = getAction("JupyterEditorRightToolbarActions") as ActionGroup
    createActionToolbar("EditorToolbar", editorActionsRight, true)
  }

  init {
    val rightToolbarKebab = with(ActionManager.getInstance()) {
      getAction("JupyterEditorRightToolbarAdditionalActions") as ActionGroup
    }
    // Only the template presentation of the extra-actions group is changed here, so its buttons
    // are drawn without a dropdown arrow.
    rightToolbarKebab.templatePresentation.putClientProperty(ActionUtil.HIDE_DROPDOWN_ICON, true)
    add(
      TwoSideComponent(leftToolbar.component, rightToolbar.component), BorderLayout.CENTER)
    // The target component is set so that action updates and data lookups use the editor's
    // component rather than the toolbar itself.
    leftToolbar.targetComponent = toolbarContextComponent
    rightToolbar.targetComponent = toolbarContextComponent
  }

  /**
   * Does nothing when no ActionButtonWithText for JupyterServerChooserAction is among the right
   * toolbar's direct children.
   */
  fun showErrorBalloonForKernelComboBoxAction(@NlsContexts.DialogMessage text: String, style: BalloonStyle = BalloonStyle.ERROR) {
    with(rightToolbar.component.components
           .filterIsInstance<ActionButtonWithText>()
           .firstOrNull { ActionManager.getInstance().getId(it.action) == "JupyterServerChooserAction" }) {
      this?.let { showBalloon(it, text, style) }
    }
  }

  /**
   * Returns null when the restart button is hidden or absent; only the left toolbar's direct
   * children are searched.
   */
  fun getRestartKernelActionButton(): ActionButton? {
    val actionManager = ActionManager.getInstance()

    return leftToolbar.component.components
      .filterIsInstance<ActionButton>()
      .firstOrNull { it.isVisible && actionManager.getId(it.action) == "JupyterRestartKernelAction" }
  }

}
