/*
 * Header component above a notebook text editor, holding two action toolbars built from registered
 * groups and laid out on the left and right. Both toolbars target the editor's content component,
 * so their actions take their data context from the editor. Two lookup methods search the
 * toolbars' direct child components: one shows an error balloon on the kernel management button,
 * the other returns the restart kernel button.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.jupyter.actions.JupyterRestartKernelAction
import com.intellij.jupyter.core.jupyter.ui.BalloonStyle
import com.intellij.jupyter.core.jupyter.ui.showBalloon
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.intellij.openapi.editor.impl.EditorHeaderComponent
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.components.TwoSideComponent
import java.awt.BorderLayout

class JupyterFileEditorToolbar(textEditor: TextEditor) : EditorHeaderComponent() {
  private val leftToolbar: ActionToolbar
  private val rightToolbar: ActionToolbar

  init {
    val actionManager = ActionManager.getInstance()

    // The cast fails at construction if this id is not registered as an ActionGroup.
    val leftToolBarActionGroup = actionManager.getAction("JupyterEditorLeftToolbarActions") as ActionGroup
    leftToolbar = actionManager.createActionToolbar("EditorToolbar", leftToolBarActionGroup, true)

    val rightToolBarActionGroup = actionManager.getAction("JupyterEditorRightToolbarActions") as ActionGroup
    rightToolbar = actionManager.createActionToolbar("EditorToolbar", rightToolBarActionGroup, true)

    add(TwoSideComponent(leftToolbar.component, rightToolbar.component), BorderLayout.CENTER)

    // Without a target, toolbar actions would resolve data from the toolbar instead of the editor.
    leftToolbar.targetComponent = textEditor.editor.contentComponent
    rightToolbar.targetComponent = textEditor.editor.contentComponent
  }

  fun showErrorBalloonForKernelComboBoxAction(text: @NlsContexts.DialogMessage String) {
    // Only ActionButtonWithText children whose action is JupyterKernelManagementAction match; if
    // none does, no balloon is shown.
    val button = rightToolbar.component.components
                   .filterIsInstance<ActionButtonWithText>()
                   .firstOrNull { it.action is JupyterKernelManagementAction }
                 ?: return

    button.showBalloon(text, BalloonStyle.ERROR)
  }

  fun getRestartKernelActionButton(): ActionButton? {
    // Returns null when no ActionButton child holds a JupyterRestartKernelAction.
    return leftToolbar.component.components
      .filterIsInstance<ActionButton>()
      .find { it.action is JupyterRestartKernelAction }
  }
}
