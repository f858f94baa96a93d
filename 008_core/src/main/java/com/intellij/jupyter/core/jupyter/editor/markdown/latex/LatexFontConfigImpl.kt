/*
 * Supplies LaTeX rendering fonts and colors from the IDE's UI settings and the registry. The base
 * font size and the header sizes are fixed when the instance is built. The foreground color and
 * the regular size are read again on every access.
 */
package com.intellij.jupyter.core.jupyter.editor.markdown.latex

import com.intellij.ide.ui.UISettings
import com.intellij.jupyter.core.jupyter.editor.markdown.MarkdownColors
import com.intellij.jupyter.core.jupyter.editor.markdown.baseFontSize
import com.intellij.jupyter.core.jupyter.editor.markdown.getFontIncrementSettings
import com.intellij.openapi.util.registry.Registry
import java.awt.Color

class LatexFontConfigImpl(
  override val errorColor: Color,
) : LatexFontConfig {
  private val baseFontSize = UISettings.getInstance().baseFontSize

  /**
   * Each LaTeX header increment is added to the base size, so base 13 with increment 6 gives 19.
   */
  override val headerSizes = getFontIncrementSettings().latex.headers.map { it + baseFontSize }.toTypedArray()

  override val foregroundColor: Color
    get() = MarkdownColors().foreground

  override val regularFontSize: Float
    get() {
      val fontSize = Registry.doubleValue("jupyter.markdown.latex.font.size").toFloat()

      // A NaN registry value falls back to the base size plus the LaTeX text increment, for
      // example 13 + 2 = 15; any other value is used as is.
      return if (fontSize.isNaN()) baseFontSize.toFloat() + getFontIncrementSettings().latex.text else fontSize
    }
}
