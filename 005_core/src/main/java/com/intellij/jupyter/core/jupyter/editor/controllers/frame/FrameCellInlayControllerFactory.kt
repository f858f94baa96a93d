/*
 * Decides which notebook cells get frame controllers. Only cells in Jupyter editors that are not a
 * diff view get one. For any other editor it returns null, so the cell gets no frame controller at
 * all.
 */
package com.intellij.jupyter.core.jupyter.editor.controllers.frame

import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.notebooks.ui.visualization.NotebookEditorAppearanceUtils
import com.intellij.notebooks.visualization.controllers.selfUpdate.SelfManagedCellController
import com.intellij.notebooks.visualization.controllers.selfUpdate.SelfManagedControllerFactory
import com.intellij.notebooks.visualization.ui.EditorCell

class FrameCellInlayControllerFactory : SelfManagedControllerFactory {
  override fun createController(editorCell: EditorCell): SelfManagedCellController? {
    val notebookCellEditor = editorCell.editor
    if (!notebookCellEditor.isJupyter) return null
    if (NotebookEditorAppearanceUtils.isDiffKind(notebookCellEditor)) return null
    // Each call builds a new controller with its own gutter and right-line controllers.
    return FrameCellController(editorCell)
  }
}
