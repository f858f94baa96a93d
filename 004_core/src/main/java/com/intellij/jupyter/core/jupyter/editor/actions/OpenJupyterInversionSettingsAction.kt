/*
 * Reuses the inherited action that opens the Jupyter general settings, but offers it only on an
 * image output in a dark-themed Jupyter editor.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.jupyter.core.jupyter.editor.outputs.image.ImageComponentWrapper
import com.intellij.jupyter.core.jupyter.helper.getEditor
import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.ui.JBColor

internal class OpenJupyterInversionSettingsAction : OpenJupyterGeneralSettingsAction() {

  override fun update(e: AnActionEvent) {
    val presentation = e.presentation
    val editor = e.dataContext.getEditor()
    // All four checks must hold: a Jupyter editor, an image component in the context, a non-bright
    // UI theme, and a dark editor color scheme.
    presentation.isEnabledAndVisible = editor != null && editor.isJupyter &&
      e.getData(ImageComponentWrapper.IMAGE_COMPONENT) != null && !JBColor.isBright() && EditorColorsManager.getInstance().isDarkEditor
  }
}
