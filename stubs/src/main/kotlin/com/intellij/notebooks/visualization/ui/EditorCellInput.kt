// Stand-in for the host's input part of a cell view, with its run button in the gutter.
package com.intellij.notebooks.visualization.ui

open class EditorCellInput {
  var runCellButton: EditorCellRunGutterButton? = null

  /** The component that shows the input, when it is one of the host's cell view components. */
  var component: EditorCellViewComponent? = null

  fun requestCaret() { (component as? InputComponent)?.requestCaret() }
}
