/*
 * Rebuilds the web outputs of a notebook editor when its theme changes. This happens only when the
 * color scheme itself changed and the editor is an EditorImpl; all other events are ignored.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.colorThemes.JupyterThemeChangedEvent
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.colorThemes.ThemeChangedListener
import com.intellij.openapi.editor.impl.EditorImpl

class WebOutputsThemeChangedListener : ThemeChangedListener {
  override fun themeChanged(event: JupyterThemeChangedEvent) {
    if (!event.wasColorSchemeChanged) return
    val editor = event.editor as? EditorImpl ?: return
    recreateWebOutputs(editor)
  }
}
