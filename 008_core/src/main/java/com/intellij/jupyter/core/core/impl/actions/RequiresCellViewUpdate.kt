/*
 * Default helper that refreshes cell views after an action. Each ordinal with an existing interval
 * pointer is passed to the editor's inlay manager. Unknown ordinals are skipped, and editors
 * without an inlay manager are left untouched.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.editor.Editor

interface RequiresCellViewUpdate {
  fun updateAffectedCells(editor: Editor, cellOrdinals: List<Int>) {
    val inlayManager = NotebookCellInlayManager.get(editor) ?: return
    val intervalFactory = NotebookIntervalPointerFactory.get(editor)
    for (cellOrdinal in cellOrdinals) {
      val intervalPointer = intervalFactory.getForOrdinalIfExists(cellOrdinal) ?: continue
      inlayManager.update(intervalPointer)
    }
  }
}
