// Stand-in for the host's cell view that shows the cell as the editor's own text; folding it hides the cell's text behind a placeholder.
package com.intellij.notebooks.visualization.ui

import com.intellij.notebooks.visualization.UpdateContext
import com.intellij.openapi.editor.FoldRegion
import java.awt.Rectangle

open class TextEditorCellViewComponent(val cell: EditorCell) : EditorCellViewComponent(), InputComponent {
  private var foldRegion: FoldRegion? = null

  override fun calculateBounds(): Rectangle = cell.linesBounds()

  /** The text is the document's own, so there is nothing to refresh. */
  override fun updateInput(ctx: UpdateContext) {}

  override fun updateFolding(ctx: UpdateContext, folded: Boolean) {
    val document = cell.editor.document
    val lines = cell.interval.lines
    ctx.addFoldingOperation { model ->
      foldRegion?.let { model.removeFoldRegion(it) }
      foldRegion = null
      if (folded) {
        foldRegion = model.addFoldRegion(document.getLineStartOffset(lines.first), document.getLineEndOffset(lines.last), "...")
          ?.also { it.isExpanded = false }
      }
    }
  }

  override fun requestCaret() {
    val editor = cell.editor
    editor.caretModel.moveToOffset(editor.document.getLineStartOffset(cell.interval.lines.first))
  }
}
