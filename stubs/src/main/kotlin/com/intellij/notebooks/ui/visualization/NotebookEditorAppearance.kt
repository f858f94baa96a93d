// Stand-in for the host's notebook editor appearance: the color keys of the notebook editor.
package com.intellij.notebooks.ui.visualization

import com.intellij.openapi.editor.colors.ColorKey

interface NotebookEditorAppearance {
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
