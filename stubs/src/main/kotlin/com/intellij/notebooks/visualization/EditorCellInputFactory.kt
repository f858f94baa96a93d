// Stand-in for the host's factory of a cell's input view, for the cells it supports.
package com.intellij.notebooks.visualization

import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.EditorCellViewComponent

interface EditorCellInputFactory {
  fun createComponent(cell: EditorCell): EditorCellViewComponent
  fun supports(cell: EditorCell): Boolean
}
