/*
 * Creates the below-cell inlay controller for a notebook cell. It returns null, so no controller
 * is attached, when the cell's editor is not a Jupyter editor or is a diff view.
 */
package com.intellij.jupyter.core.jupyter.editor.controllers.below

import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.notebooks.ui.visualization.NotebookUtil
import com.intellij.notebooks.visualization.controllers.selfUpdate.SelfManagedCellController
import com.intellij.notebooks.visualization.controllers.selfUpdate.SelfManagedControllerFactory
import com.intellij.notebooks.visualization.ui.EditorCell

class BelowCellInlayControllerFactory : SelfManagedControllerFactory {
  override fun createController(editorCell: EditorCell): SelfManagedCellController? {
    val editor = editorCell.editor
    if (!editor.isJupyter) return null
    // Both checks read only the cell's editor, so every cell of one editor gets the same answer.
    if (NotebookUtil.isDiffKind(editor)) return null
    return BelowCellInlayController(editorCell)
  }
}
