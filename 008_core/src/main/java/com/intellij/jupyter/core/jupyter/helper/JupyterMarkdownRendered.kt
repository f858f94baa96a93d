package com.intellij.jupyter.core.jupyter.helper

import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.util.Key

private val MARKDOWN_RENDERED_KEY: Key<Boolean> = Key.create("jupyter.markdown.cell.rendered")

/**
 * Whether a markdown cell shows its rendered text (true) or its source for editing (false). A cell
 * that was never switched counts as rendered.
 */
fun EditorCell.getMarkdownRendered(): Boolean = getUserData(MARKDOWN_RENDERED_KEY) ?: true

/**
 * The flag lives in the cell's user data, so it lasts only as long as this EditorCell object.
 */
fun EditorCell.setMarkdownRendered(rendered: Boolean) {
  putUserData(MARKDOWN_RENDERED_KEY, rendered)
}
