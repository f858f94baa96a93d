// Stand-in for the host's run button of a cell; the stand-in host has no gutter to repaint.
package com.intellij.notebooks.visualization.ui

open class EditorCellRunGutterButton {
  var isShown: Boolean = false

  fun updateIfShown() {}
}
