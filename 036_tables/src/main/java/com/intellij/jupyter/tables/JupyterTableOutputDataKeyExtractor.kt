package com.intellij.jupyter.tables

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.editor.outputs.NotebookDisplayOutputDataKeyExtractor
import com.intellij.jupyter.core.jupyter.nbformat.DisplayDataContainer
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.openapi.editor.Editor
import com.intellij.scientific.tables.api.DSTableDataType

/**
 * Gives a table output key for display data that holds a table in the data resource format (a table schema and its rows),
 * the format a data frame is displayed in; the table's text is kept as it came, for the table output component to show.
 */
class JupyterTableOutputDataKeyExtractor : NotebookDisplayOutputDataKeyExtractor {
  override fun extractKey(
    editor: Editor,
    file: BackedNotebookVirtualFile?,
    data: DisplayDataContainer,
    executionCount: Int?,
    cellPointer: NotebookIntervalPointer,
    isLastForCell: Boolean,
  ): NotebookOutputDataKey? {
    // Display data without a data resource entry gives no table key.
    val table = data.getAsJsonNode(DATA_RESOURCE_MIME_TYPE) ?: return null
    // The ordinal is read now; with no interval behind the pointer, there is no key.
    val cellOrdinal = cellPointer.get()?.ordinal ?: return null
    // The JSON is kept as text, so the key stays serializable.
    return JupyterTableOutputDataKey(table.toString(), DSTableDataType.EXTERNAL, cellOrdinal, executionCount)
  }

  companion object {
    const val DATA_RESOURCE_MIME_TYPE: String = "application/vnd.dataresource+json"
  }
}
