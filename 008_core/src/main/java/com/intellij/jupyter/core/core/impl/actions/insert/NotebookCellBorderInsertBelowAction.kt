/*
 * Base class for insert-below actions placed on a cell border. It shows its text in toolbars and
 * anchors on the hovered cell rather than the selected one. Direction, cell type and header are
 * passed through to NotebookInsertCell.
 */
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.visualization.NotebookCellLines.CellType
import com.intellij.notebooks.visualization.NotebookCellLines.Interval
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil

abstract class NotebookCellBorderInsertBelowAction(
  destination: ActionDestination,
  cellType: CellType,
  customHeader: String? = null,
) : NotebookInsertCell(destination, cellType, customHeader) {

  init {
    templatePresentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
  }

  /**
   * Returns null when no cell is hovered, and then NotebookInsertCell.actionPerformed returns
   * without inserting anything.
   */
  override fun getInterval(event: AnActionEvent): Interval? {
    return NotebookDataContext.getHoveredInterval(event.dataContext)
  }

}
