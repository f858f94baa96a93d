/*
 * Base for insert actions shown on cell borders. It keeps NotebookInsertCell's insertion behaviour
 * and only makes the toolbar display the action's text. Subclasses supply the destination, cell
 * type and optional header.
 */
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.actionSystem.ex.ActionUtil

abstract class NotebookCellBorderInsertBelowAction(destination: ActionDestination,
                                                   cellType: NotebookCellLines.CellType,
                                                   customHeader: String? = null
) : NotebookInsertCell(destination, cellType, customHeader) {
  init {
    templatePresentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
  }
}
