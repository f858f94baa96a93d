/*
 * Creates below-cell controllers only for Jupyter editors that are not diff views. For any other
 * editor it returns null, so no below-cell inlay is made for that cell.
 */
package com.intellij.jupyter.core.jupyter.editor.controllers.below

import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.notebooks.ui.visualization.NotebookEditorAppearanceUtils
import com.intellij.notebooks.visualization.controllers.selfUpdate.SelfManagedCellController
import com.intellij.notebooks.visualization.controllers.selfUpdate.SelfManagedControllerFactory
import com.intellij.notebooks.visualization.ui.EditorCell

internal class BelowCellInlayControllerFactory : SelfManagedControllerFactory {
  override fun createController(editorCell: EditorCell): SelfManagedCellController? {
    val editor = editorCell.editor

    if (!editor.isJupyter()) return null
    if (NotebookEditorAppearanceUtils.isDiffKind(editor)) return null

    return BelowCellInlayController(editorCell)
  }
}
