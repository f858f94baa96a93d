// Stand-in for the host's default notebook editor appearance and its color keys.
package com.intellij.notebooks.ui.editor

import com.intellij.notebooks.ui.visualization.NotebookEditorAppearance
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.ColorKey

open class DefaultNotebookEditorAppearance(val editor: Editor) : NotebookEditorAppearance {
  override val editorBackgroundColor: com.intellij.openapi.observable.properties.AtomicProperty<java.awt.Color> =
    com.intellij.openapi.observable.properties.AtomicProperty(editor.colorsScheme.getColor(NotebookEditorAppearance.EDITOR_BACKGROUND) ?: editor.colorsScheme.defaultBackground)
  override val caretRowBackgroundColor: com.intellij.openapi.observable.properties.AtomicProperty<java.awt.Color?> =
    com.intellij.openapi.observable.properties.AtomicProperty(editor.colorsScheme.getColor(NotebookEditorAppearance.CARET_ROW_COLOR))
  override val codeCellBackgroundColor: com.intellij.openapi.observable.properties.AtomicProperty<java.awt.Color> =
    com.intellij.openapi.observable.properties.AtomicProperty(editor.colorsScheme.getColor(NotebookEditorAppearance.CODE_CELL_BACKGROUND) ?: editor.colorsScheme.defaultBackground)

  companion object {
    @JvmField val GUTTER_INPUT_EXECUTION_COUNT: ColorKey = ColorKey.createColorKey("GUTTER_INPUT_EXECUTION_COUNT")
    @JvmField val GUTTER_OUTPUT_EXECUTION_COUNT: ColorKey = ColorKey.createColorKey("GUTTER_OUTPUT_EXECUTION_COUNT")
    @JvmField val PROGRESS_STATUS_RUNNING_COLOR: ColorKey = ColorKey.createColorKey("PROGRESS_STATUS_RUNNING_COLOR")
  }
}
