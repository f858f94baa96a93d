// Stand-in for the host's input part of a cell view, with its run button in the gutter.
package com.intellij.notebooks.visualization.ui

open class EditorCellInput {
  var runCellButton: EditorCellRunGutterButton? = null
}
