// Stand-in for the host's notebook editor layout helpers.
package com.intellij.notebooks.ui.visualization

import com.intellij.openapi.editor.Editor

object NotebookUtil {
  /** The vertical gap, in pixels, that the host's notebook editor leaves between two cells. */
  const val JUPYTER_CELL_SPACING: Int = 8

  fun Editor.getJupyterCellSpacing(): Int = JUPYTER_CELL_SPACING

  /** The notebook appearance installed for the editor. */
  fun getNotebookAppearance(editor: Editor): NotebookEditorAppearance =
    com.intellij.notebooks.visualization.NotebookEditorAppearanceProvider.getAppearance(editor) ?: error("No notebook appearance for $editor")
}
