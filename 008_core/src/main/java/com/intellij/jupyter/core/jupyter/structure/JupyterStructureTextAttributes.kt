/*
 * Declares the two named text attribute keys that structure view items use for header text
 * styling.
 */
package com.intellij.jupyter.core.jupyter.structure

import com.intellij.openapi.editor.colors.TextAttributesKey

object JupyterStructureTextAttributes {
  val MARKDOWN_HEADER: TextAttributesKey = TextAttributesKey.createTextAttributesKey("MARKDOWN_HEADER")
  val MARKDOWN_HEADER_BOLD: TextAttributesKey = TextAttributesKey.createTextAttributesKey("MARKDOWN_HEADER_BOLD")
}
