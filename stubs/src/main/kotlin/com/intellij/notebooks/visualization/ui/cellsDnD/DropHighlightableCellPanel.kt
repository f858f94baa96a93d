// Stand-in for the host's cell panel that shows where a dragged cell would drop.
package com.intellij.notebooks.visualization.ui.cellsDnD

interface DropHighlightableCellPanel {
  fun addDropHighlight()
  fun removeDropHighlight()
}
