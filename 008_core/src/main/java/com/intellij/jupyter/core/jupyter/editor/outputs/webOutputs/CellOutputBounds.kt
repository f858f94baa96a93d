/*
 * Holds an output's id with its vertical position and height.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs

class CellOutputBounds(val id: String, val top: Int, val height: Int) {
}
