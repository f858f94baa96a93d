// Stand-in for the host's keeper of a notebook editor's scroll position: the cell kept in view after a run.
package com.intellij.notebooks.visualization.ui

import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType

class NotebookEditorPositionKeeper(private val editor: Editor) {
  var keptCell: NotebookIntervalPointer? = null
    private set

  fun rememberRunNextCellScrollKeep(cell: NotebookIntervalPointer) { keptCell = cell }

  fun forgetToKeepCell() { keptCell = null }

  fun forgetToKeepCellWithDelay() = forgetToKeepCell()

  fun scrollToAppearCell(cell: NotebookIntervalPointer) {
    val interval = cell.get() ?: return
    editor.scrollingModel.scrollTo(LogicalPosition(interval.lines.first, 0), ScrollType.MAKE_VISIBLE)
  }
}
