/*
 * Action that inverts the colors of an image output. It is offered only in a Jupyter editor that
 * has an image component in context and only when ImageColorThemeInverter reports a dark editor.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.jupyter.core.jupyter.editor.isJupyter
import com.intellij.jupyter.core.jupyter.editor.outputs.image.ImageColorThemeInverter
import com.intellij.jupyter.core.jupyter.editor.outputs.image.ImageComponentWrapper
import com.intellij.jupyter.core.jupyter.helper.editor
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

class JupyterInvertImageOutputAction : DumbAwareAction() {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Does nothing when no image component is in context.
    val componentWrapper = e.getData(ImageComponentWrapper.IMAGE_COMPONENT) ?: return
    componentWrapper.invertImage()
  }

  override fun update(e: AnActionEvent) {
    val presentation = e.presentation
    val editor = e.editor
    // All four conditions must hold. With a light editor theme, the action is hidden even over an
    // image.
    presentation.setEnabledAndVisible(
      editor != null
      && editor.isJupyter
      && e.getData(ImageComponentWrapper.IMAGE_COMPONENT) != null
      && ImageColorThemeInverter.isDarkEditor
    )
  }
}
