/*
 * Callback invoked with an array of cell output bounds when they change.
 */
package com.intellij.jupyter.core.jupyter.messages.processors

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.CellOutputBounds

interface JupyterBoundsChangeListener {
  fun windowsBoundChanged(bounds: Array<CellOutputBounds>)
}
