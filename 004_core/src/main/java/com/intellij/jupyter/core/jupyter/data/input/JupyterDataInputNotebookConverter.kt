/*
 * Converts between the saved form of data-input cells, plain CODE cells, and the in-editor
 * DATA_INPUT form. After loading, a CODE cell becomes DATA_INPUT when it has table metadata and a
 * "%%sql" source, or when its source equals the code regenerated from its data-input metadata.
 * Otherwise that metadata is dropped, so edited code stays ordinary code. Before saving, a copy of
 * the notebook gets source regenerated from the same metadata, leaving the editor's DATA_INPUT
 * cells as they are.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.core.cellTypeProvider
import com.intellij.jupyter.core.core.JupyterCellTypeProvider
import com.intellij.jupyter.core.editor.handlers.DataInputCodeGenerationContext
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandler
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandlerContext
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookConverter
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

@ApiStatus.Internal
class JupyterDataInputNotebookConverter : JupyterNotebookConverter {
  override fun convertAfterLoading(notebook: JupyterNotebook) {
    for (cell in notebook.computeCells()) {
      if (cell.cellTypeProvider.jupyterCellType != JupyterCellType.CODE) continue
      if (cell.hasTableMetadata && cell.source.startsWith("%%sql")) {
        cell.cellTypeProvider = JupyterCellTypeProvider.providerByType(JupyterCellType.DATA_INPUT)
        // Only the first line is dropped: "%%sql\nSELECT 1" becomes "SELECT 1".
        cell.source = cell.source.split("\n").drop(1).joinToString("\n")
      }
      else {
        val metadata = cell.dataInputMetadata ?: continue
        val expectedSource = generateSourceByMetadata(notebook, metadata, DataInputCodeGenerationContext.AFTER_LOADING)
        // When no code can be generated (no variable name, path or handler), only an empty cell is
        // treated as data input.
        val shouldConvert = if (expectedSource == null) {
          cell.source == ""
        }
        else {
          expectedSource == cell.source
        }

        if (shouldConvert) {
          cell.cellTypeProvider = JupyterCellTypeProvider.providerByType(JupyterCellType.DATA_INPUT)
          // The DATA_INPUT cell keeps only its metadata; its code is rebuilt from it at save time.
          cell.source = ""
        }
        else {
          cell.dataInputMetadata = null
        }
      }
    }
  }

  override fun convertBeforeSave(notebookCopy: JupyterNotebook) {
    for (cell in notebookCopy.computeCells()) {
      if (cell.cellTypeProvider.jupyterCellType != JupyterCellType.DATA_INPUT) continue
      cell.cellTypeProvider = JupyterCellTypeProvider.providerByType(JupyterCellType.CODE)
      if (cell.hasTableMetadata) {
        val tableName = cell.dataInputTableMetadata?.tableName
        // With table name "t" the source becomes "%%sql\n# SELECT * FROM t"; without one, the
        // cell's text follows the "%%sql" line.
        cell.source = if (tableName != null) "%%sql\n# SELECT * FROM $tableName" else "%%sql\n${cell.source}"
      }
      else {
        // A cell without metadata gets the default, and it is stored so the saved file carries it.
        val metadata = cell.dataInputMetadata ?: JupyterDataInputCellMetadata.default.also { cell.dataInputMetadata = it }
        cell.source = generateSourceByMetadata(notebookCopy, metadata, DataInputCodeGenerationContext.BEFORE_SAVE) ?: ""
      }
    }
  }

  private fun generateSourceByMetadata(
    notebook: JupyterNotebook,
    metadata: JupyterDataInputCellMetadata,
    generationContext: DataInputCodeGenerationContext
  ): String? {
    val variableName = metadata.variableName ?: return null
    val relativePath = metadata.presentableFilePath ?: return null
    // "data/a.csv" yields "csv"; a path without a dot yields an empty extension.
    val extension = relativePath.substringAfterLast('.', "")
    val handler = TableDataFileDropHandler.findApplicable(notebook, extension)
                  ?: return null
    return handler.generateCellCode(TableDataFileDropHandlerContext(relativePath, extension, null, generationContext, 0, variableName))
  }

  companion object {
    const val SQL_SOURCE_PREFIX = "%%sql"
  }
}
