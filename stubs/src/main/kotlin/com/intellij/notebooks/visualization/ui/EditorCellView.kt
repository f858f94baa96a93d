// Stand-in for the host's view of a notebook cell: its input part; the stand-in host paints nothing.
package com.intellij.notebooks.visualization.ui

open class EditorCellView(val cell: EditorCell) {
  var input: EditorCellInput? = null

  /** The components the host shows under the cell, one per output, in output order. */
  val outputComponents: MutableList<javax.swing.JComponent> = mutableListOf()
}
