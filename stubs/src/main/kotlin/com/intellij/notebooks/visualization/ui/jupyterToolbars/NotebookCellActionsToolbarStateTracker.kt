// Stand-in for the host's tracker of which cell shows its action toolbar; the stand-in host shows no toolbars.
package com.intellij.notebooks.visualization.ui.jupyterToolbars

import com.intellij.openapi.editor.impl.EditorImpl

object NotebookCellActionsToolbarStateTracker {
  fun install(editor: EditorImpl) {}
}
