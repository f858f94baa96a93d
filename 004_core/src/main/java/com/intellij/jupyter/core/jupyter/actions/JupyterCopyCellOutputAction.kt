/*
 * Copies the output text of the hovered or selected notebook cell to the clipboard. It finds the
 * notebook file and the cell from the event, gets the text from the output utilities, and stores
 * it as plain text.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.actions.NotebookEditorActionBase
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCellOutputUtils
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.ide.CopyPasteManager
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable

/**
 * Action that copies cell output text to the clipboard.
 */
internal class JupyterCopyCellOutputAction private constructor() : NotebookEditorActionBase() {

  override fun actionPerformed(e: AnActionEvent) {
    // Any missing step returns quietly, so the clipboard keeps its previous contents.
    val jupyterNotebookFile = e.notebookFile ?: return
    val selectedOrHoveredInterval = NotebookDataContext.getHoveredOrSelectedInterval(e.dataContext) ?: return

    // The interval's ordinal selects the cell whose outputs are read.
    val valueToCopy = JupyterCellOutputUtils.getCellOutputsTextToCopy(jupyterNotebookFile, selectedOrHoveredInterval.ordinal) ?: return
    val transferableContent = StringSelection(valueToCopy) as Transferable
    CopyPasteManager.getInstance().setContents(transferableContent)
  }
}
