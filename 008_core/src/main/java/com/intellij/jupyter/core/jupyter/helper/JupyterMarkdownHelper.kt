/*
 * Exposes a cell's markdown extension and its rendered flag; without that extension, reading gives
 * false and writing does nothing.
 */
package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.editor.markdown.MarkdownEditorCell
import com.intellij.notebooks.visualization.ui.EditorCell

val EditorCell.markdownEditorCell: MarkdownEditorCell? get() = getExtension<MarkdownEditorCell>()

var EditorCell.markdownRendered: Boolean
  get() = markdownEditorCell?.rendered?.get() ?: false
  set(value) {
    markdownEditorCell?.rendered?.set(value)
  }
