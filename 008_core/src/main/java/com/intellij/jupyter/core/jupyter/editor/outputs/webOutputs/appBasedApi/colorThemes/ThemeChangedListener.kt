/*
 * Extension point that notifies implementations of theme changes; the manager reads its extension
 * list again on every notification.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.colorThemes

import com.intellij.openapi.extensions.ExtensionPointName

interface ThemeChangedListener {
  fun themeChanged(event: JupyterThemeChangedEvent)

  companion object {
    val EP = ExtensionPointName<ThemeChangedListener>("com.intellij.jupyter.core.themeChangedListener")
  }
}
