package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.notebooks.visualization.NotebookCellInlayManager

/**
 * Both listeners are removed when the editor's disposable is disposed, so they never outlive the
 * editor.
 */
fun addJupyterListeners(manager: NotebookCellInlayManager) {
  val editor = manager.editor
  val file = editor.getNotebookFile()
  file.notebook.listeners.apply {
    outputListeners.addListener(NotebookCellInlayManagerJupyterOutputListener(manager), editor.disposable)
    cellExecutionListeners.addListener(JupyterForgetScrollKeeperCellExecutionListener(editor), editor.disposable)
  }
}
