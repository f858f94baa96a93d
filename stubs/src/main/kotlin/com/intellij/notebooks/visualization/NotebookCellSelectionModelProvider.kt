// Stand-in for the host's source of a notebook editor's cell selection model, created once per editor.
package com.intellij.notebooks.visualization

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Key

interface NotebookCellSelectionModelProvider {
  fun create(editor: Editor): NotebookCellSelectionModel

  companion object {
    val EP_NAME: ExtensionPointName<NotebookCellSelectionModelProvider> =
      ExtensionPointName.create("com.intellij.notebooks.visualization.notebookCellSelectionModelProvider")
  }
}

private val CELL_SELECTION_MODEL_KEY = Key.create<NotebookCellSelectionModel>("NotebookCellSelectionModel")

val Editor.hasCellSelectionModelSupport: Boolean
  get() = NotebookCellLines.hasSupport(this)

/** The editor's model, created by the first registered provider on first request. */
fun Editor.getCellSelectionModel(): NotebookCellSelectionModel? {
  getUserData(CELL_SELECTION_MODEL_KEY)?.let { return it }
  if (!hasCellSelectionModelSupport) return null
  val model = NotebookCellSelectionModelProvider.EP_NAME.extensionList.firstOrNull()?.create(this) ?: return null
  putUserData(CELL_SELECTION_MODEL_KEY, model)
  return model
}

val Editor.cellSelectionModel: NotebookCellSelectionModel?
  @JvmName("cellSelectionModelProperty") get() = getCellSelectionModel()
