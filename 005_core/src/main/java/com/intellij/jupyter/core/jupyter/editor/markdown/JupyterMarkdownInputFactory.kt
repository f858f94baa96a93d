/*
 * Decides which notebook cells get the Jupyter Markdown input view and builds it; supports filters
 * cells, and createComponent wraps a cell in a MarkdownEditorCellViewComponent.
 */
package com.intellij.jupyter.core.jupyter.editor.markdown

import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.notebooks.visualization.EditorCellInputFactory
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.EditorCellViewComponent
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.util.registry.Registry

class JupyterMarkdownInputFactory : EditorCellInputFactory {
  /**
   * All four conditions must hold: a Jupyter editor, the Markdown setting on, a non-diff editor
   * and a Markdown cell.
   */
  override fun supports(cell: EditorCell): Boolean {
    return cell.editor.isJupyter
           && getJupyterMarkdownEnabled()
           && cell.editor.editorKind != EditorKind.DIFF
           && cell.type == NotebookCellLines.CellType.MARKDOWN
  }

  override fun createComponent(cell: EditorCell): EditorCellViewComponent {
    // Heading folding is on only outside diff editors and only when the registry flag is set.
    val foldingEnabled = cell.editor.editorKind != EditorKind.DIFF && Registry.`is`("jupyter.editor.folding.heading")
    return MarkdownEditorCellViewComponent(
      cell,
      foldingEnabled
    )
  }
}
