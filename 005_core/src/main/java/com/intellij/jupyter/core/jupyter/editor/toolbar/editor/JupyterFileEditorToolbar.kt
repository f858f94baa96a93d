/*
 * Builds the header shown above a Jupyter file editor, with a user-customizable left toolbar and a
 * fixed right toolbar laid side by side. Both toolbars take their data context from the component
 * passed to the constructor, so their actions work on that editor. The right group's overflow
 * submenu is marked to hide its dropdown arrow before the toolbars are added. After construction,
 * callers can find buttons by action id, either to show a balloon on the server chooser or to get
 * the restart kernel button.
 */
package com.intellij.jupyter.core.jupyter.editor.toolbar.editor

import com.intellij.ide.ui.customization.CustomActionsSchema
import com.intellij.jupyter.core.jupyter.editor.toolbar.editor.JupyterEditorToolbarIds.JUPYTER_EDITOR_LEFT_TOOLBAR_PLACE
import com.intellij.jupyter.core.jupyter.editor.toolbar.editor.JupyterEditorToolbarIds.JUPYTER_EDITOR_RIGHT_ACTION_GROUP
import com.intellij.jupyter.core.jupyter.editor.toolbar.editor.JupyterEditorToolbarIds.JUPYTER_EDITOR_RIGHT_ADDITIONAL_ACTION_GROUP
import com.intellij.jupyter.core.jupyter.ui.BalloonStyle
import com.intellij.jupyter.core.jupyter.ui.showBalloon
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.intellij.openapi.editor.impl.EditorHeaderComponent
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.components.TwoSideComponent

import java.awt.BorderLayout

import javax.swing.JComponent

class JupyterFileEditorToolbar(toolbarContextComponent: JComponent) : EditorHeaderComponent() {

  private val leftToolbar: ActionToolbar
  private val rightToolbar: ActionToolbar

  init {
    val actionManager = ActionManager.getInstance()

    leftToolbar = createLeftEditorToolbarCustomized(toolbarContextComponent)
    // The right toolbar uses the stock registered group with no user customization, under the
    // fixed place "EditorToolbar".
    rightToolbar = actionManager.createActionToolbar(
      "EditorToolbar",
      actionManager.getAction(JUPYTER_EDITOR_RIGHT_ACTION_GROUP) as ActionGroup, true
    )

    // The additional actions group is shown as a kebab menu without the dropdown arrow
    val rightToolbarKebab = actionManager.getAction(JUPYTER_EDITOR_RIGHT_ADDITIONAL_ACTION_GROUP) as ActionGroup
    // This changes the template presentation of the shared registered action, so it affects every
    // toolbar that shows that group.
    rightToolbarKebab.templatePresentation.putClientProperty(ActionUtil.HIDE_DROPDOWN_ICON, true)

    add(TwoSideComponent(leftToolbar.component, rightToolbar.component), BorderLayout.CENTER)

    leftToolbar.targetComponent = toolbarContextComponent
    rightToolbar.targetComponent = toolbarContextComponent
  }

  fun notifyServerChooserBalloon(@NlsContexts.DialogMessage text: String, balloonStyle: BalloonStyle = BalloonStyle.ERROR) {
    // Only the right toolbar's direct children are checked. If no text button for the server
    // chooser is present, the function returns without showing anything.
    val serverChooserAction = rightToolbar.component.components
                                .firstOrNull { it is ActionButtonWithText && ActionManager.getInstance().getId(it.action) == "JupyterServerChooserAction" }
    showBalloon(serverChooserAction as? ActionButtonWithText ?: return, text, balloonStyle)
  }

  fun getRestartKernelActionButton(): ActionButton? {
    val actionManager = ActionManager.getInstance()
    // Hidden buttons are skipped, so a restart action that exists but is not visible gives null.
    return leftToolbar.component.components
      .firstOrNull { it is ActionButton && it.isVisible && actionManager.getId(it.action) == "JupyterRestartKernelAction" }
      as? ActionButton
  }

  private fun createLeftEditorToolbarCustomized(targetComponent: JComponent): ActionToolbar {
    // getCorrectedAction returns the group with the user's customizations applied. It is looked up
    // by the place id, which is the same string as the registered group id.
    val actionGroup =
      CustomActionsSchema.getInstance().getCorrectedAction(JUPYTER_EDITOR_LEFT_TOOLBAR_PLACE) as ActionGroup

    return ActionManager.getInstance().createActionToolbar(
      JUPYTER_EDITOR_LEFT_TOOLBAR_PLACE, actionGroup, true
    ).apply {
      this.targetComponent = targetComponent
    }
  }
}
