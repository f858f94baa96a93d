/*
 * Pushes the editor's background colour, dark-mode flag and new-UI flag to the web output front
 * end when a theme event reports a colour-scheme change, and ignores other theme events.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.colorThemes.JupyterThemeChangedEvent
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.colorThemes.ThemeChangedListener
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.messages.BackToFrontUpdateUIThemeMessage
import com.intellij.notebooks.ui.visualization.NotebookUtil
import com.intellij.ui.ColorUtil
import com.intellij.ui.JBColor
import com.intellij.ui.NewUiValue

internal class WebOutputsThemeChangedListener : ThemeChangedListener {
  override fun themeChanged(event: JupyterThemeChangedEvent) {
    if (!event.wasColorSchemeChanged) return
    val editor = event.editor
    // The colour is converted to an HTML colour string before it is sent.
    val backgroundColor = ColorUtil.toHtmlColor(NotebookUtil.getNotebookAppearance(editor).editorBackgroundColor.get())
    BackToFrontUpdateUIThemeMessage.sendEvent(
      editor = editor,
      background = backgroundColor,
      dark = JBColor.isBright().not().toString(),
      newUI = NewUiValue.isEnabled().toString()
    )
  }
}
