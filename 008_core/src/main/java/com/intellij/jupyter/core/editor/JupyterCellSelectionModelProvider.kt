/*
 * Creates the notebook cell selection model for an editor as a new CaretBasedCellSelectionModel
 * built on that editor, on each call to create.
 */
package com.intellij.jupyter.core.editor

import com.intellij.notebooks.visualization.CaretBasedCellSelectionModel
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.notebooks.visualization.NotebookCellSelectionModelProvider
import com.intellij.openapi.editor.Editor

class JupyterCellSelectionModelProvider : NotebookCellSelectionModelProvider {
  override fun create(editor: Editor): NotebookCellSelectionModel =
    CaretBasedCellSelectionModel(editor)
}
