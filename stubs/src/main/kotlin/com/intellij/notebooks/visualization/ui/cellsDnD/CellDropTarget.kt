// Stand-in for the host's place where a dragged notebook cell is dropped: above a cell, below the last cell, or nowhere.
package com.intellij.notebooks.visualization.ui.cellsDnD

import com.intellij.notebooks.visualization.ui.EditorCell

sealed class CellDropTarget {
  data class TargetCell(val cell: EditorCell) : CellDropTarget()
  object BelowLastCell : CellDropTarget()
  object NoCell : CellDropTarget()
}
