/*
 * Gives each markdown cell, when it is created, one heading-tracking extension, with a single GFM
 * parser shared by all of them.
 */
package com.intellij.jupyter.core.editor.markdown

import com.intellij.notebooks.visualization.CellExtensionFactory
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.ui.EditorCell
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.parser.MarkdownParser

class MarkdownExtension: CellExtensionFactory {
  private val parser = MarkdownParser(GFMFlavourDescriptor())

  override fun onCellCreated(cell: EditorCell) {
    if (cell.type == NotebookCellLines.CellType.MARKDOWN) {
      // Other cell types get no extension.
      cell.addExtension(MarkdownEditorCell::class, MarkdownEditorCell(cell, parser))
    }
  }
}
