/*
 * Attaches an output listener and a cell-execution listener to the notebook behind the manager's
 * editor, and ties both to the editor's disposable so they are removed with it.
 */
@file:JvmName("NotebookCellInlayManagerUtilKt")
@file:JvmMultifileClass

package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.notebooks.visualization.NotebookCellInlayManager

fun addJupyterListeners(manager: NotebookCellInlayManager) {
  val editor = manager.editor
  val file = editor.notebookFile
  file.notebook.listeners.apply {
    outputListeners.addListener(NotebookCellInlayManagerJupyterOutputListener(manager), editor.disposable)
    cellExecutionListeners.addListener(JupyterForgetScrollKeeperCellExecutionListener(editor), editor.disposable)
  }
}
