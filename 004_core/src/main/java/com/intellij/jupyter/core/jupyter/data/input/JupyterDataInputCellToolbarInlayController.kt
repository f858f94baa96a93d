/*
 * Builds the input component for cells whose type is DATA_INPUT. Each component wraps a
 * drag-and-drop toolbar panel, and the panel is registered with the IDE's drag-and-drop manager.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.ide.dnd.DnDManager
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.notebooks.visualization.EditorCellInputFactory
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.EditorCellViewComponent
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/**
 * Provides the drag-and-drop toolbar component for data input cells.
 */
internal class JupyterDataInputCellToolbarInlayController : EditorCellInputFactory {
  override fun createComponent(cell: EditorCell): EditorCellViewComponent {
    // The panel gets both the editor and the cell, so it can act on the cell it belongs to.
    val toolbarPanel = JupyterDnDToolbarPanel(cell.editor, cell)
    val cellComponent = JupyterNoCodeCellComponent(cell, toolbarPanel)
    // The toolbar panel is passed as both the drop target and the target's component, so files
    // dropped onto it reach its handler.
    DnDManager.getInstance().registerTarget(toolbarPanel, toolbarPanel, cellComponent)
    return cellComponent
  }

  override fun supports(cell: EditorCell): Boolean {
    // The cell type is read from the cell's line interval.
    return with(JupyterCellLinesProvider.Util) { cell.interval.jupyterCellType } == JupyterCellType.DATA_INPUT
  }
}
