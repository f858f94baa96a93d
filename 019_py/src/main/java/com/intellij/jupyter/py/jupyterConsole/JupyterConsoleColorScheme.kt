/*
 * Copies a given colour scheme and changes only font lookup, reading fonts from the wrapped
 * scheme.
 */
package com.intellij.jupyter.py.jupyterConsole

import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.colors.impl.EditorColorsSchemeImpl
import java.awt.Font

class JupyterConsoleColorScheme(private val colorScheme: EditorColorsScheme) : EditorColorsSchemeImpl(colorScheme) {
  /**
   * The console plain font is derived from the editor font size, so a 14.0 editor size gives a
   * 13.0 console font; every other key, including null, is passed through unchanged.
   */
  override fun getFont(key: EditorFontType?): Font {
    return when (key) {
      // The console font is one point smaller than the editor font
      EditorFontType.CONSOLE_PLAIN -> colorScheme.getFont(key).deriveFont(colorScheme.editorFontSize2D - 1)
      else -> colorScheme.getFont(key)
    }
  }
}
