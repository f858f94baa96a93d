/*
 * Builds a markdown style sheet from the editor font size, the per-OS increments and the UI font
 * face. Body text tags get the editor size plus markdown.text, and headers get the editor size
 * plus their own list increment. The h5 and h6 rules, which use the body size in italics, are
 * added after the list rules.
 */
package com.intellij.jupyter.core.jupyter.editor.markdown

import com.intellij.ide.ui.UISettings
import javax.swing.text.html.StyleSheet

/** Query font settings from file, global font size, and "editor font" setting
 *  and return a StyleSheet which can be used in HTMLEditorKit.*/
fun getFontStyle(editorFontSize: Int): StyleSheet {
  val (mainFontSize, fontFamily) = getFontConfig(editorFontSize)

  // Index 0 maps to h1; for example, increments [8, 6] with editor size 12 give h1 at 20px and h2
  // at 18px.
  val headerIncrements = (getFontIncrementSettings().markdown.headers)
    .mapIndexed { index, value -> "h${index + 1}" to value }

  val regularTags = arrayOf("body", "p", "blockquote", "li", "dd")

  val sheet = StyleSheet().also {
    regularTags.forEach { tag ->
      it.addRule("$tag { font-family: \"$fontFamily\"; font-size: ${mainFontSize}px; }")
    }
    headerIncrements.forEach { (key, inc) ->
      it.addRule("$key { font-size: ${editorFontSize + inc}px; font-family: \"$fontFamily\"; font-weight: bold; }")
    }
    it.addRule("h5 {font-size: ${mainFontSize}px; font-weight: bold; font-style:italic; font-family: \"$fontFamily\"; }")
    it.addRule("h6 {font-size: ${mainFontSize}px; font-weight: normal; font-style:italic; font-family: \"$fontFamily\"; }")
  }

  return sheet
}

fun getFontConfig(editorFontSize: Int): Pair<Int, String> {
  val fontSettings = getFontIncrementSettings()

  val fontSizeIncrement = fontSettings.markdown.text
  val mainFontSize = editorFontSize + fontSizeIncrement

  // A null font face becomes an empty family name.
  val fontFamily = UISettings.instance.fontFace ?: ""
  return mainFontSize to fontFamily
}
