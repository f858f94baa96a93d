/*
 * Captures the global editor scheme's colors once, at construction, for Markdown rendering.
 */
package com.intellij.jupyter.core.jupyter.editor.markdown

import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.editor.colors.EditorColorsManager
import java.awt.Color

class MarkdownColors {
  val foreground: Color
  val background: Color

  init {
    EditorColorsManager.getInstance().globalScheme.apply {
      background = defaultBackground
      // Uses the console normal-output foreground, falling back to the scheme default when that
      // attribute has none.
      foreground = this.getAttributes(ConsoleViewContentType.NORMAL_OUTPUT_KEY).foregroundColor ?: defaultForeground
    }
  }
}
