// Stand-in for the host's pointer to a notebook cell that follows the cell through edits.
package com.intellij.notebooks.visualization

interface NotebookIntervalPointer : com.intellij.openapi.util.UserDataHolder {
  /** The cell's current interval, or null once the cell is gone. */
  fun get(): NotebookCellLines.Interval?
}
