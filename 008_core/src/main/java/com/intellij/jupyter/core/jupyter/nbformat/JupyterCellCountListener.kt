package com.intellij.jupyter.core.jupyter.nbformat

/**
 * A JupyterEventListener that receives events whose type is JupyterCellCountEvent.
 */
interface JupyterCellCountListener : JupyterEventListener {

  fun onCellCountChanged(event: JupyterCellCountEvent)
}
