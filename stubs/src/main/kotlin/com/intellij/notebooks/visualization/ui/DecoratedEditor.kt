// Stand-in for the host's decoration of a notebook editor's component; the stand-in host paints none.
package com.intellij.notebooks.visualization.ui

import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.openapi.editor.impl.EditorImpl

object DecoratedEditor {
  fun install(editor: EditorImpl, manager: NotebookCellInlayManager) {}
}
