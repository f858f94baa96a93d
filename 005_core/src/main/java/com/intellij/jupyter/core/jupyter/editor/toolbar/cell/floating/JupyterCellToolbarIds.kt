/*
 * Holds the action group id that the floating code cell toolbar registration uses.
 */
package com.intellij.jupyter.core.jupyter.editor.toolbar.cell.floating

object JupyterCellToolbarIds {
  const val JUPYTER_CODE_CELL_TOOLBAR_PLACE = "JupyterCodeCellToolbarCustomizeActionsGroup"
}
