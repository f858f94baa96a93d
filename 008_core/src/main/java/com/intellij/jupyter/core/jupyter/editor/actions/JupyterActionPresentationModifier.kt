/*
 * Lets plugins registered on an extension point change how an action is presented. The companion
 * function passes the action and its event to each registered modifier, in list order.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.extensions.ExtensionPointName

interface JupyterActionPresentationModifier {
  fun modifyPresentation(action: AnAction, event: AnActionEvent)

  companion object {
    private const val ID = "com.intellij.jupyter.core.jupyter.jupyterActionPresentationModifier"
    private val EP_NAME = ExtensionPointName.create<JupyterActionPresentationModifier>(ID)

    fun modifyPresentationIfRequired(action: AnAction, event: AnActionEvent) {
      // When no extensions are registered, the presentation stays unchanged.
      EP_NAME.extensionList.forEach { it.modifyPresentation(action, event) }
    }
  }
}
