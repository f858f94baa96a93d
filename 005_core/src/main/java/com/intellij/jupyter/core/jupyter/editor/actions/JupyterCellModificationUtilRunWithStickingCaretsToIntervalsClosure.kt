package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.editor.Caret

/**
 * The restoring part of runWithStickingCaretsToIntervals: moves each still valid caret back into the
 * cell its pointer follows; carets of removed cells stay where they are.
 */
internal class JupyterCellModificationUtilRunWithStickingCaretsToIntervalsClosure(
  private val oldCaretsAndIntervalPointers: List<Pair<Caret, NotebookIntervalPointer>>,
) : Runnable {
  override fun run() {
    for ((caret, intervalPointer) in oldCaretsAndIntervalPointers) {
      val expectedCell = intervalPointer.get() ?: continue // cell has been removed
      // A caret disposed meanwhile is skipped. A valid caret moves to the cell's current place,
      // wherever edits have put it.
      if (caret.isValid) {
        caret.moveTo(expectedCell)
      }
    }
  }
}
