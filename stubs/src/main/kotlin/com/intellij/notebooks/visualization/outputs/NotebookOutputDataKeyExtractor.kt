// Stand-in for the host's extension point that lists the output data keys of a notebook cell.
package com.intellij.notebooks.visualization.outputs

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName

interface NotebookOutputDataKeyExtractor {
  /** The keys of the cell's outputs, or null where this extractor does not handle the cell. */
  fun extract(editor: Editor, interval: NotebookCellLines.Interval): List<NotebookOutputDataKey>?

  companion object {
    val EP_NAME: ExtensionPointName<NotebookOutputDataKeyExtractor> =
      ExtensionPointName.create("org.jetbrains.plugins.notebooks.editor.outputs.notebookOutputDataKeyExtractor")
  }
}
