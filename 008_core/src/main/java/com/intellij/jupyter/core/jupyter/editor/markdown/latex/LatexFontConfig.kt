/*
 * Font sizes and colors that LaTeX formula rendering reads from.
 */
package com.intellij.jupyter.core.jupyter.editor.markdown.latex

import java.awt.Color

interface LatexFontConfig {
  val regularFontSize: Float
  val headerSizes: Array<Int>
  val foregroundColor: Color
  val errorColor: Color
}
