/*
 * Reads the global color scheme once at construction: the default background, and console
 * normal-output foreground falling back to the default foreground.
 */
package com.intellij.jupyter.core.jupyter.editor.markdown

import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.editor.colors.EditorColorsManager
import java.awt.Color

internal class MarkdownColors {
  val foreground: Color
  val background: Color

  init {
    EditorColorsManager.getInstance().globalScheme.apply {
      background = defaultBackground
      foreground = getAttributes(ConsoleViewContentType.NORMAL_OUTPUT_KEY).foregroundColor ?: defaultForeground
    }
  }
}
