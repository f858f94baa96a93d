/*
 * Extension point for receiving notebook theme events; JupyterThemeManager awaits each extension's
 * suspending themeChanged one after another.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.colorThemes

import com.intellij.openapi.extensions.ExtensionPointName

interface ThemeChangedListener {
  companion object {
    val EP: ExtensionPointName<ThemeChangedListener> = ExtensionPointName("com.intellij.jupyter.core.themeChangedListener")
  }

  suspend fun themeChanged(event: JupyterThemeChangedEvent)
}
