/*
 * Adapts a function to JupyterBoundsChangeListener, passing each reported array of cell output
 * bounds to it unchanged.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.CellOutputBounds
import com.intellij.jupyter.core.jupyter.messages.processors.JupyterBoundsChangeListener

class JupyterPreviewMessageListener(val updateBounds: (Array<CellOutputBounds>) -> Unit) : JupyterBoundsChangeListener {
  override fun windowsBoundChanged(bounds: Array<CellOutputBounds>) {
    updateBounds(bounds)
  }
}
