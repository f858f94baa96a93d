/*
 * Supplies the input component for notebook cells. supports accepts only Markdown cells in Jupyter
 * editors that are not diff views and only when jupyterMarkdownEnabled holds; createComponent then
 * builds a MarkdownEditorCellViewComponent, with heading folding on only outside diff editors and
 * when the registry key is set.
 */
package com.intellij.jupyter.core.jupyter.editor.markdown

import com.intellij.jupyter.core.jupyter.editor.isJupyter
import com.intellij.notebooks.visualization.NotebookCellInlayController
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.EditorCellViewComponent
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.registry.Registry

internal class JupyterMarkdownInputFactory : NotebookCellInlayController.InputFactory {
  override fun createComponent(editor: EditorImpl, cell: EditorCell): EditorCellViewComponent {
    val foldingEnabled = editor.editorKind != EditorKind.DIFF && Registry.`is`("jupyter.editor.folding.heading")
    return MarkdownEditorCellViewComponent(editor, cell, foldingEnabled)
  }

  override fun supports(editor: EditorImpl, cell: EditorCell): Boolean {
    return editor.isJupyter &&
           jupyterMarkdownEnabled &&
           editor.editorKind != EditorKind.DIFF &&
           cell.type == NotebookCellLines.CellType.MARKDOWN
  }
}
