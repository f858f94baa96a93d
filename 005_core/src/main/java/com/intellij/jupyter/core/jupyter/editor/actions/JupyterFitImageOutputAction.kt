/*
 * Toggles whether an image output is shown maximized. The action is visible only when an image
 * component is in the data context. Its checked state is the `maximized` flag of the cell output's
 * size, and toggling writes back a copy of the current size with only that flag changed.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.jupyter.core.jupyter.editor.outputs.image.ImageComponentWrapper
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.DumbAware

internal class JupyterFitImageOutputAction : ToggleAction(), DumbAware, ActionRemoteBehaviorSpecification.Frontend {
  /**
   * Presentation updates run on a background thread, so update only reads data-context values.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    super.update(e)
    e.presentation.setEnabledAndVisible(e.getData(ImageComponentWrapper.IMAGE_COMPONENT) != null)
  }

  override fun isSelected(e: AnActionEvent): Boolean =
    e.getData(NotebookDataContext.NOTEBOOK_CELL_OUTPUT_DATA_KEY)?.size?.get()?.maximized == true

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    // The copy keeps every other size field. When no output data is present, nothing is written.
    e.getData(NotebookDataContext.NOTEBOOK_CELL_OUTPUT_DATA_KEY)?.let { it.size.set(it.size.get().copy(maximized = state)) }
  }
}
