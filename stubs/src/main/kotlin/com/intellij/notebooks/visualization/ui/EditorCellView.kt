// Stand-in for the host's view of a notebook cell: its input part; the stand-in host paints nothing.
package com.intellij.notebooks.visualization.ui

open class EditorCellView(val cell: EditorCell) {
  var input: EditorCellInput? = null

  /** The components the host shows under the cell, one per output, in output order. */
  val outputComponents: MutableList<javax.swing.JComponent> = mutableListOf()

  /** The highlighters that paint the cell, kept for as long as the view lives. */
  val cellHighlighters: MutableList<com.intellij.openapi.editor.markup.RangeHighlighter> = mutableListOf()

  fun addCellHighlighter(provider: () -> com.intellij.openapi.editor.markup.RangeHighlighter) {
    cellHighlighters.add(provider())
  }

  /** The cell's area in the editor: its lines, across the editor's width. */
  open fun calculateBounds(): java.awt.Rectangle {
    val editor = cell.editor
    val lines = cell.interval.lines
    val top = editor.logicalPositionToXY(com.intellij.openapi.editor.LogicalPosition(lines.first, 0)).y
    return java.awt.Rectangle(0, top, editor.contentComponent.width, (lines.last - lines.first + 1) * editor.lineHeight)
  }
}
