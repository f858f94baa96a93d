// Stand-in for the host's strip above a notebook cell: the gap to the previous cell and the cell's roof.
package com.intellij.notebooks.ui.visualization

import com.intellij.openapi.editor.impl.EditorImpl
import java.awt.Color
import javax.swing.BorderFactory
import javax.swing.JPanel

class NotebookAboveCellDelimiterPanel(val editor: EditorImpl, val isCodeCell: Boolean, val isFirstCell: Boolean) : JPanel() {
  var backgroundColor: Color? = null
    set(value) { field = value; background = value; repaint() }
  var cellRoofColor: Color? = null
    set(value) { field = value; repaint() }

  fun setFrameVisible(isVisible: Boolean, color: Color) {
    border = if (isVisible) BorderFactory.createMatteBorder(0, 1, 0, 1, color) else null
  }

  fun addDropHighlight() { border = BorderFactory.createMatteBorder(2, 0, 0, 0, editor.colorsScheme.defaultForeground) }

  fun removeDropHighlight() { border = null }
}
