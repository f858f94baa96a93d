/*
 * Copies the text of one cell's outputs to the clipboard. The cell is the hovered one or else the
 * selected one, and is found in the notebook file by its ordinal. Nothing is copied when there is
 * no file, no interval or no text to copy.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.actions.NotebookEditorActionBase
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCellOutputUtils
import com.intellij.jupyter.core.jupyter.helper.getJupyterNotebookFile
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.ide.CopyPasteManager
import java.awt.datatransfer.StringSelection

internal class JupyterCopyCellOutputAction private constructor() : NotebookEditorActionBase() {
  override fun actionPerformed(e: AnActionEvent) {
    val dataContext = e.dataContext
    val jupyterNotebookFile = dataContext.getJupyterNotebookFile() ?: return
    val interval = NotebookDataContext.getHoveredOrSelectedInterval(dataContext) ?: return
    // The interval's ordinal is the cell's position, used as the index into the notebook's cells.
    val valueToCopy = JupyterCellOutputUtils.getCellOutputsTextToCopy(jupyterNotebookFile, interval.ordinal) ?: return
    CopyPasteManager.getInstance().setContents(StringSelection(valueToCopy))
  }
}
