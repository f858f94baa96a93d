/*
 * Declares text-attribute keys for Jupyter editor colors; the cell marker falls back to
 * block-comment styling, while the other two keys have no fallback.
 */
package com.intellij.jupyter.core.jupyter.editor.colors

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.colors.TextAttributesKey

val CELL_MARKER = TextAttributesKey.createTextAttributesKey("JUPYTER_CELL_MARKER", DefaultLanguageHighlighterColors.BLOCK_COMMENT)

val SELECTED_CELL = TextAttributesKey.createTextAttributesKey("JUPYTER_SELECTED_CELL")

val INLINE_VALUES = TextAttributesKey.createTextAttributesKey("JUPYTER_INLINE_VALUES")
