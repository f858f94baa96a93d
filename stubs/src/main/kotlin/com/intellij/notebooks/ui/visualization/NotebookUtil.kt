// Stand-in for the host's notebook editor layout helpers.
package com.intellij.notebooks.ui.visualization

import com.intellij.openapi.editor.Editor

object NotebookUtil {
  /** The vertical gap, in pixels, that the host's notebook editor leaves between two cells. */
  const val JUPYTER_CELL_SPACING: Int = 8

  /** Paints a cell's gutter background between [top] and [top] + [height]; the stand-in host paints nothing. */
  fun paintNotebookCellBackgroundGutter(editor: com.intellij.openapi.editor.impl.EditorImpl, g: java.awt.Graphics, r: java.awt.Rectangle, top: Int, height: Int) {}

  /** The same, in [color] when one is given; the stand-in host paints nothing. */
  fun paintNotebookCellBackgroundGutter(editor: com.intellij.openapi.editor.impl.EditorImpl, g: java.awt.Graphics, r: java.awt.Rectangle, top: Int, height: Int,
                                        color: java.awt.Color?) {}

  /** Marks an editor that shows a Jupyter console. */
  @JvmField val JUPYTER_CONSOLE_EDITOR_KEY: com.intellij.openapi.util.Key<Boolean> = com.intellij.openapi.util.Key.create("JUPYTER_CONSOLE_EDITOR_KEY")

  fun Editor.getJupyterCellSpacing(): Int = JUPYTER_CELL_SPACING

  /** Whether the editor shows one side of a diff. */
  fun isDiffKind(editor: Editor): Boolean = editor.editorKind == com.intellij.openapi.editor.EditorKind.DIFF

  /** The notebook appearance installed for the editor. */
  fun getNotebookAppearance(editor: Editor): NotebookEditorAppearance =
    com.intellij.notebooks.visualization.NotebookEditorAppearanceProvider.getAppearance(editor) ?: error("No notebook appearance for $editor")
}
