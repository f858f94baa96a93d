// Stand-in for the host's per-cell extension that plug-ins attach to a notebook cell.
package com.intellij.notebooks.visualization.ui

interface EditorCellExtension {
  /** Called before the cell is removed from the editor. */
  fun onBeforeRemove() {}
}
