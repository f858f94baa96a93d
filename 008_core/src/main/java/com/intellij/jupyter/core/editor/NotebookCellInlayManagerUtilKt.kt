/*
 * Connects an inlay manager to the Jupyter notebook behind its editor by adding an output listener
 * and a cell execution listener. Both are tied to the editor's disposable, so they are removed
 * when the editor is disposed.
 */
@file:JvmName("NotebookCellInlayManagerUtilKt")
@file:JvmMultifileClass

package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.notebooks.visualization.NotebookCellInlayManager

fun addJupyterListeners(manager: NotebookCellInlayManager, jupyterInlayProgressStatusManager: JupyterInlayProgressStatusManager) {
  val editor = manager.editor
  editor.notebookFile.notebook.listeners.run {
    outputListeners.addListener(NotebookCellInlayManagerJupyterOutputListener(manager), editor.disposable)
    // The progress manager is passed in so every execution event can carry the cell's progress
    // status.
    cellExecutionListeners.addListener(NotebookCellInlayManagerJupyterCellExecutionListener(manager, jupyterInlayProgressStatusManager), editor.disposable)
  }
}
