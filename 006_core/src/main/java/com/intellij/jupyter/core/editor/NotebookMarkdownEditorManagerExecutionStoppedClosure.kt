/*
 * A suspend function takes a coroutine scope, which it does not use. It re-resolves the cell
 * pointer and, for a markdown cell, marks that cell's editor cell as rendered. It does nothing
 * when the pointer no longer resolves or the manager's editor has no cell for it.
 */
package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.jupyter.helper.setMarkdownRendered
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import kotlinx.coroutines.CoroutineScope

/** Re-renders a markdown cell once its execution has stopped. */
internal class NotebookMarkdownEditorManagerExecutionStoppedClosure(
  private val cellPointer: NotebookIntervalPointer,
  private val manager: NotebookMarkdownEditorManager,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // A pointer whose cell has been removed resolves to null, and then nothing happens.
    val cell = cellPointer.get() ?: return
    if (cell.type == NotebookCellLines.CellType.MARKDOWN) {
      val inlayManager = NotebookCellInlayManager.get(manager.editor)
      // The lookup also stops here if the editor has no inlay manager.
      val editorCell = inlayManager?.getCell(cellPointer) ?: return
      editorCell.setMarkdownRendered(true)
    }
  }
}
