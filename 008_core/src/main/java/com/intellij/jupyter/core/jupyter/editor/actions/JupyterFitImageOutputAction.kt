/*
 * Toggle action that shows and sets whether an image output is maximized, using the image
 * component wrapper taken from the action's data context.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.jupyter.core.jupyter.editor.outputs.image.ImageComponentWrapper
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.project.DumbAware

class JupyterFitImageOutputAction : ToggleAction(), DumbAware {
  /**
   * Update and selection checks run on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    super.update(e)
    // The action is hidden, not just disabled, when there is no image component in the context.
    e.presentation.setEnabledAndVisible(e.getData(ImageComponentWrapper.IMAGE_COMPONENT) != null)
  }

  override fun isSelected(e: AnActionEvent): Boolean {
    // With no image component, the toggle reads as unselected.
    val componentWrapper = e.getData(ImageComponentWrapper.IMAGE_COMPONENT) ?: return false
    return componentWrapper.maximized
  }

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    // If there is no image component, the toggle does nothing.
    val componentWrapper = e.getData(ImageComponentWrapper.IMAGE_COMPONENT) ?: return
    componentWrapper.maximized = state
  }
}
