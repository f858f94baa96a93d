// Stand-in for the host's per-notebook extension that plug-ins attach to a notebook editor.
package com.intellij.notebooks.visualization

import com.intellij.notebooks.visualization.ui.EditorCell

interface EditorNotebookExtension {
  /** Called for each cell the notebook editor creates. */
  fun onCellCreated(cell: EditorCell) {}
}
