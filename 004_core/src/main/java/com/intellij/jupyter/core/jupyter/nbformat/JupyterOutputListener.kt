/*
 * Receives notice of changed cell outputs or execution info; empty defaults let implementers
 * override only the callbacks they need.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.intellij.notebooks.visualization.NotebookIntervalPointer

interface JupyterOutputListener : JupyterEventListener {
  fun outputUpdated(notebook: JupyterNotebook, pointer: NotebookIntervalPointer) {}
  fun executionInfoUpdated(notebook: JupyterNotebook, pointer: NotebookIntervalPointer) {}
  fun allOutputsUpdated(notebook: JupyterNotebook) {}
}
