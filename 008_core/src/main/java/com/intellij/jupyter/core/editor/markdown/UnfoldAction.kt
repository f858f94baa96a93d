/*
 * A gutter action with the unfold icon that unfolds the section headed by its cell, if that cell
 * has a markdown extension.
 */
package com.intellij.jupyter.core.editor.markdown

import com.intellij.icons.AllIcons
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class UnfoldAction(private val cell: EditorCell) : AnAction(AllIcons.Gutter.Unfold) {
  override fun actionPerformed(e: AnActionEvent) {
    val markdownExtension = cell.getExtension(MarkdownEditorCell::class)
    markdownExtension?.getSection()?.unfold()
  }
}
