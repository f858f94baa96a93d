/*
 * Markdown-cell insert-above action for cell borders. It shows its text in toolbars and inserts
 * relative to the hovered cell instead of the selected one.
 */
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.notebooks.visualization.NotebookCellLines.Interval
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil

class NotebookCellBorderInsertMarkdownCellAboveAction : NotebookInsertMarkdownCellAboveAction() {
  init {
    templatePresentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
  }

  /**
   * Returns null when nothing is hovered, so no cell is inserted.
   */
  override fun getInterval(event: AnActionEvent): Interval? {
    return NotebookDataContext.getHoveredInterval(event.dataContext)
  }
}
