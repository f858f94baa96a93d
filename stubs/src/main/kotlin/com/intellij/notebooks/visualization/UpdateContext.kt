// Stand-in for the host's context of one notebook editor update: the folding changes gathered during it, applied together at its end.
package com.intellij.notebooks.visualization

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.FoldingModelEx

class UpdateContext(val force: Boolean = false) {
  private val foldingOperations = mutableListOf<(FoldingModelEx) -> Unit>()

  fun addFoldingOperation(block: (FoldingModelEx) -> Unit) {
    foldingOperations.add(block)
  }

  /** Runs the gathered folding changes in one batch on the editor's folding model. */
  fun applyFoldingOperations(editor: Editor) {
    if (foldingOperations.isEmpty()) return
    val model = (editor as EditorEx).foldingModel
    val operations = foldingOperations.toList()
    foldingOperations.clear()
    model.runBatchFoldingOperation { operations.forEach { it(model) } }
  }
}
