/*
 * Inverts the colours of an image output. The action is offered only in a Jupyter editor, with an
 * image component in context, and while ImageColorThemeInverter reports a dark editor. Running it
 * calls invertImage on that component.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.jupyter.core.jupyter.helper.editor
import com.intellij.jupyter.core.jupyter.editor.outputs.image.ImageColorThemeInverter
import com.intellij.jupyter.core.jupyter.editor.outputs.image.ImageComponentWrapper
import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.DumbAwareAction

internal class JupyterInvertImageOutputAction : DumbAwareAction(), ActionRemoteBehaviorSpecification.Frontend {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    (e.getData(ImageComponentWrapper.IMAGE_COMPONENT) ?: return).invertImage()
  }

  override fun update(e: AnActionEvent) {
    // All three conditions must hold. In a light editor the action is hidden even over an image.
    e.presentation.setEnabledAndVisible(e.editor?.isJupyter == true && e.getData(ImageComponentWrapper.IMAGE_COMPONENT) != null && ImageColorThemeInverter.isDarkEditor())
  }
}
