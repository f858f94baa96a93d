package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.DisplayDataContainer
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Extension point for turning display data of a cell into an output key; returning null means this
 * extractor does not handle the data.
 */
interface NotebookDisplayOutputDataKeyExtractor {

  /**
   * Extracts the NotebookOutputDataKey from the provided data.
   *
   * @param editor The editor of the notebook.
   * @param file The virtual file of the notebook, may be null.
   * @param data The data container for the object.
   * @param executionCount The execution count of the cell.
   * @param cellPointer The pointer to the cell containing the object.
   * @param isLastForCell Whether this is the last object for the cell.
   * @return NotebookOutputDataKey if extraction was successful, null otherwise.
   */
  fun extractKey(
    editor: Editor,
    file: BackedNotebookVirtualFile?,
    data: DisplayDataContainer,
    executionCount: Int?,
    cellPointer: NotebookIntervalPointer,
    isLastForCell: Boolean,
  ): NotebookOutputDataKey?

  companion object {
    // The id must match the extension point declared in plugin configuration, or no extractors
    // will be found.
    val EP_NAME: ExtensionPointName<NotebookDisplayOutputDataKeyExtractor> =
      ExtensionPointName.create("com.intellij.jupyter.core.editor.outputs.notebookObjectOutputDataKeyExtractor")
  }
}
