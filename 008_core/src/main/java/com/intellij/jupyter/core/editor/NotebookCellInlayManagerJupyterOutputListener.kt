/*
 * Passes notebook output changes to the inlay manager, which refreshes the display. A change to
 * one cell refreshes that cell's outputs, while a notebook-wide change refreshes every cell.
 */
package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputListener
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookIntervalPointer

internal class NotebookCellInlayManagerJupyterOutputListener(private val manager: NotebookCellInlayManager) : JupyterOutputListener {
  override fun outputUpdated(notebook: JupyterNotebook, pointer: NotebookIntervalPointer) {
    manager.getCell(pointer).updateOutputs()
  }

  override fun allOutputsUpdated(notebook: JupyterNotebook) {
    manager.updateAllOutputs()
  }
}
