/*
 * Supplies the input view for data-input cells. It accepts only cells whose type is DATA_INPUT and
 * builds a drag-and-drop toolbar panel. The panel sits inside a JupyterNoCodeCellComponent and is
 * registered as a drop target.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.ide.dnd.DnDManager
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.notebooks.visualization.EditorCellInputFactory
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.EditorCellViewComponent
import com.intellij.util.ui.JBUI
import java.awt.Cursor
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

internal class JupyterDataInputCellToolbarInlayController : EditorCellInputFactory {
  override fun supports(cell: EditorCell): Boolean {
    return JupyterCellLinesProvider.Util.getJupyterCellType(cell.interval) == JupyterCellType.DATA_INPUT
  }

  override fun createComponent(cell: EditorCell): EditorCellViewComponent {
    val dataInputPanel = JupyterDnDToolbarPanel(cell.editor, cell)
    val wrappedDataInputPanel = JBUI.Panels.simplePanel(dataInputPanel).apply {
      // Sets the default arrow cursor on the wrapper, which the inner panel inherits unless it
      // sets its own.
      cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)
    }

    val component = JupyterNoCodeCellComponent(cell, wrappedDataInputPanel)

    // The panel serves as both the drop target and the Swing component it listens on. The third
    // argument is the disposable that scopes the registration.
    DnDManager.getInstance().registerTarget(dataInputPanel, dataInputPanel, component)

    return component
  }
}
