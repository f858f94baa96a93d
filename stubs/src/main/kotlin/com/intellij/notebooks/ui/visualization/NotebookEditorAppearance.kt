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
  /** The background color of code cells, followed as it changes. */
  val codeCellBackgroundColor: com.intellij.openapi.observable.properties.ObservableProperty<java.awt.Color>
  /** The priority of the spacer inlays between cells. */
  val JUPYTER_CELL_SPACERS_INLAY_PRIORITY: Int get() = 0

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
