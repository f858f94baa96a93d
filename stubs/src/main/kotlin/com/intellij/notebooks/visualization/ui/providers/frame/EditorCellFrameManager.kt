// Stand-in for the host's frame of a notebook cell: shown while the cell is selected or hovered, in the
// appearance's frame color, with its right edge as a line.
package com.intellij.notebooks.visualization.ui.providers.frame

import com.intellij.notebooks.ui.visualization.NotebookEditorAppearance
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.observable.properties.AtomicProperty
import java.awt.geom.Line2D

class EditorCellFrameManager(private val editorCell: EditorCell) {
  val state: AtomicProperty<CellFrameState> = AtomicProperty(CellFrameState())

  init {
    editorCell.isSelected().afterChange { update() }
    editorCell.isHovered().afterChange { update() }
  }

  private fun update() {
    val selected = editorCell.isSelected().get()
    val visible = selected || editorCell.isHovered().get()
    val key = if (selected) NotebookEditorAppearance.CELL_FRAME_SELECTED_COLOR else NotebookEditorAppearance.CELL_FRAME_HOVERED_COLOR
    val color = editorCell.editor.colorsScheme.getColor(key) ?: state.get().color
    val newState = CellFrameState(visible, color)
    if (newState != state.get()) state.set(newState)
  }

  /** The right edge of the cell's area, from its top to its bottom; null while the cell has no lines. */
  val orCalculateLineFrameVerticalLine: Line2D?
    get() {
      if (editorCell.intervalOrNull == null) return null
      val bounds = editorCell.view?.calculateBounds() ?: return null
      val x = (bounds.x + bounds.width - 1).toDouble()
      return Line2D.Double(x, bounds.y.toDouble(), x, (bounds.y + bounds.height).toDouble())
    }
}
