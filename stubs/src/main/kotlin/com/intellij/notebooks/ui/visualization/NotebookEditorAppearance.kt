// Stand-in for the host's notebook editor appearance: the color keys of the notebook editor.
package com.intellij.notebooks.ui.visualization

import com.intellij.openapi.editor.colors.ColorKey

interface NotebookEditorAppearance {
  /** The highlighter layer of cell backgrounds; the stand-in host paints all layers alike. */
  val cellBackgroundHighlightLayer: Int get() = 0
  /** The priority of the inlays around a cell's input. */
  val cellInputInlaysPriority: Int get() = 0
  /** The background color of the notebook editor, followed as it changes. */
  val editorBackgroundColor: com.intellij.openapi.observable.properties.ObservableProperty<java.awt.Color>
  /** The background color of the caret's row, followed as it changes; null leaves the row unmarked. */
  val caretRowBackgroundColor: com.intellij.openapi.observable.properties.ObservableProperty<java.awt.Color?>
  /** The background color of code cells, followed as it changes. */
  val codeCellBackgroundColor: com.intellij.openapi.observable.properties.ObservableProperty<java.awt.Color>
  /** The priority of the spacer inlays between cells. */
  val JUPYTER_CELL_SPACERS_INLAY_PRIORITY: Int get() = 0
  /** Gutter geometry, in pixels, around the execution counts. */
  val LINE_NUMBERS_MARGIN: Int get() = 5
  val EXTRA_PADDING_EXECUTION_COUNT: Int get() = 3
  val leftBorderWidth: Int get() = 2
  /** The height, in pixels, of the border strip above and below a cell. */
  val cellBorderHeight: Int get() = 20
  fun shouldShowOutExecutionCounts(): Boolean = true
  fun getGutterOutputExecutionCountForegroundColor(scheme: com.intellij.openapi.editor.colors.EditorColorsScheme): java.awt.Color? =
    scheme.getColor(com.intellij.notebooks.ui.editor.DefaultNotebookEditorAppearance.GUTTER_OUTPUT_EXECUTION_COUNT)

  companion object {
    @JvmField val EDITOR_BACKGROUND: ColorKey = ColorKey.createColorKey("EDITOR_BACKGROUND")
    @JvmField val CODE_CELL_BACKGROUND: ColorKey = ColorKey.createColorKey("CODE_CELL_BACKGROUND")
    @JvmField val CARET_ROW_COLOR: ColorKey = ColorKey.createColorKey("CARET_ROW_COLOR")
    @JvmField val CELL_STRIPE_SELECTED_COLOR: ColorKey = ColorKey.createColorKey("CELL_STRIPE_SELECTED_COLOR")
    @JvmField val CELL_STRIPE_HOVERED_COLOR: ColorKey = ColorKey.createColorKey("CELL_STRIPE_HOVERED_COLOR")
    @JvmField val CELL_FRAME_SELECTED_COLOR: ColorKey = ColorKey.createColorKey("CELL_FRAME_SELECTED_COLOR")
    @JvmField val CELL_FRAME_HOVERED_COLOR: ColorKey = ColorKey.createColorKey("CELL_FRAME_HOVERED_COLOR")
  }
}

/** The editor's appearance: the one its provider installed, else the default one. */
val com.intellij.openapi.editor.Editor.notebookAppearance: NotebookEditorAppearance
  get() = com.intellij.notebooks.visualization.NotebookEditorAppearanceProvider.getAppearance(this)
          ?: com.intellij.notebooks.ui.editor.DefaultNotebookEditorAppearance(this)
