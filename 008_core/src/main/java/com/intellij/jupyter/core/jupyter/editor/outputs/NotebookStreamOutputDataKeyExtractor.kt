package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutput
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Extracts a NotebookOutputDataKey from a given JupyterOutput.
 */
interface NotebookStreamOutputDataKeyExtractor {

  /**
   * Extracts the NotebookOutputDataKey from the provided data.
   *
   * @param editor The editor of the notebook.
   * @param cellPointer The pointer to the cell containing the output stream.
   * @param output The output stream data.
   * @param isLastForCell Whether this is the last output for the cell.
   * @return The extraction result with the key, if any, and whether a match was found.
   */
  fun extractKey(
    editor: Editor,
    cellPointer: NotebookIntervalPointer,
    output: JupyterOutput,
    isLastForCell: Boolean,
  ): ExtractionResult

  /**
   * matchFound is separate from result so an extractor can claim an output while still yielding no
   * key; a null result alone cannot tell that apart from no match.
   */
  class ExtractionResult(val result: NotebookOutputDataKey?, val matchFound: Boolean)

  companion object {
    /**
     * The id must match the extension point declared in plugin configuration, or no stream
     * extractors will be found.
     */
    val EP_NAME: ExtensionPointName<NotebookStreamOutputDataKeyExtractor> =
      ExtensionPointName.create("com.intellij.jupyter.core.editor.outputs.notebookStreamOutputDataKeyExtractor")
  }
}
