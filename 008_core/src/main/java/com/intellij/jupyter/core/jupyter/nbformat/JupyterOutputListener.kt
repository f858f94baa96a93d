/*
 * Callbacks for output changes, either in the cell interval given by a pointer or across all
 * outputs of a notebook.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.intellij.notebooks.visualization.NotebookIntervalPointer

interface JupyterOutputListener : JupyterEventListener {
  fun outputUpdated(notebook: JupyterNotebook, pointer: NotebookIntervalPointer)
  fun allOutputsUpdated(notebook: JupyterNotebook)
}
