/*
 * Passes notebook output change events to the inlay manager and runs each update on the event
 * thread. A single change refreshes the cell at the given pointer, and a bulk change refreshes
 * every cell.
 */
package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputListener
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.ui.getNotebookEditor
import com.intellij.openapi.application.runInEdt

internal class NotebookCellInlayManagerJupyterOutputListener(
  private val manager: NotebookCellInlayManager,
) : JupyterOutputListener {
  override fun outputUpdated(notebook: JupyterNotebook, pointer: NotebookIntervalPointer) {
    runInEdt {
      // The pointer is resolved to a cell when the queued block runs, not when the event arrives.
      manager.getCell(pointer).updateOutputs()
    }
  }

  override fun allOutputsUpdated(notebook: JupyterNotebook) {
    runInEdt {
      // Any cell's outputs may have changed, so stop keeping the position of a particular cell
      getNotebookEditor(manager.editor).editorPositionKeeper.forgetToKeepCell()
      manager.updateAllOutputs()
    }
  }
}
