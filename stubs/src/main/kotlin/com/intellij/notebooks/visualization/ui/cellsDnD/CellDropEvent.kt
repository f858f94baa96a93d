// Stand-in for the host's notice that a dragged notebook cell was dropped.
package com.intellij.notebooks.visualization.ui.cellsDnD

import com.intellij.notebooks.visualization.ui.EditorCell

data class CellDropEvent(val sourceCell: EditorCell, val targetCell: CellDropTarget)
