/*
 * Describes each kind of notebook cell: its editing language, its Jupyter cell type, the coarser
 * code/markdown/raw cell type, and a header suffix, which is null for plain code.
 * getAvailableLangData lists the choices for a notebook, and getDataByJupyterCellType maps a
 * stored cell type back to one entry. Entries whose language comes from the notebook are built per
 * call from its default code language. Markdown, HTML, heading and SQL entries are getters rebuilt
 * on each access, while the raw and data-wrangler entries are single shared instances.
 */
package com.intellij.jupyter.core.jupyter.lang

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.lang.Language
import com.intellij.notebooks.visualization.NotebookCellLines.CellType
import com.intellij.openapi.fileTypes.PlainTextLanguage
import org.jetbrains.plugins.notebooks.psi.jupyter.getMarkdownLanguage
import org.jetbrains.plugins.notebooks.psi.jupyter.getSqlLanguageOrNull
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/**
 * As a data class, instances built by separate getter calls compare equal when all four fields
 * match.
 */
data class JupyterLangData(
  val language: Language,
  val jupyterCellType: JupyterCellType,
  val cellType: CellType,
  val headerSuffix: String?,
) {
  companion object {
    private val rawData = JupyterLangData(
      PlainTextLanguage.INSTANCE,
      JupyterCellType.RAW,
      CellType.RAW,
      "raw",
    )

    fun getRawData() = rawData

    private val markdownData: JupyterLangData
      get() = JupyterLangData(
        getMarkdownLanguage(),
        JupyterCellType.MARKDOWN,
        CellType.MARKDOWN,
        "md",
      )

    /**
     * HTML cells are edited as plain text and count as RAW, not code.
     */
    private val htmlData: JupyterLangData
      get() = JupyterLangData(
        PlainTextLanguage.INSTANCE,
        JupyterCellType.HTML,
        CellType.RAW,
        "html",
      )

    private val dataWranglerCellData = JupyterLangData(
      PlainTextLanguage.INSTANCE,
      JupyterCellType.DATA_WRANGLER,
      CellType.CODE,
      "data_wrangler",
    )

    private val headingData: JupyterLangData
      get() = JupyterLangData(
        PlainTextLanguage.INSTANCE,
        JupyterCellType.HEADING,
        CellType.RAW,
        "heading",
      )

    /**
     * This is null when no SQL language is available, which drops SQL from the available list and
     * makes SQL cells map to null.
     */
    private val sqlDataOrNull: JupyterLangData?
      get() = getSqlLanguageOrNull()?.let {
        JupyterLangData(
          it,
          JupyterCellType.SQL,
          CellType.CODE,
          "sql",
        )
      }

    private fun getCodeData(notebook: BackedNotebookVirtualFile): JupyterLangData = JupyterLangData(
      JupyterCellLinesProvider.Util.getDefaultCodeLanguage(notebook.notebook),
      JupyterCellType.CODE,
      CellType.CODE,
      null,
    )

    /**
     * Data-input cells are edited in the notebook's code language but count as RAW cells.
     */
    private fun getDataImportCellData(notebook: BackedNotebookVirtualFile): JupyterLangData = JupyterLangData(
      JupyterCellLinesProvider.Util.getDefaultCodeLanguage(notebook.notebook),
      JupyterCellType.DATA_INPUT,
      CellType.RAW,
      "data_input",
    )

    private fun getVisualizationCellData(notebook: BackedNotebookVirtualFile): JupyterLangData = JupyterLangData(
      JupyterCellLinesProvider.Util.getDefaultCodeLanguage(notebook.notebook),
      JupyterCellType.VISUALIZATION,
      CellType.CODE,
      "visualization",
    )

    /**
     * The order is fixed: code first, then SQL if present, markdown, raw, data wrangler, heading
     * and HTML. Data-input and visualization entries are never listed here.
     */
    fun getAvailableLangData(notebook: BackedNotebookVirtualFile): List<JupyterLangData> {
      return listOf(
        getCodeData(notebook),
        sqlDataOrNull,
        markdownData,
        rawData,
        dataWranglerCellData,
        headingData,
        htmlData,
      ).filterNotNull()
    }

    fun getDataByJupyterCellType(notebook: BackedNotebookVirtualFile,
                                 cellType: JupyterCellType): JupyterLangData? {
      // This when is used as an expression over the enum, so it must cover every JupyterCellType
      // value; a new value fails compilation until it is mapped here.
      return when (cellType) {
        JupyterCellType.MAGIC -> null
        JupyterCellType.RAW -> rawData
        JupyterCellType.HTML -> htmlData
        JupyterCellType.HEADING -> headingData
        JupyterCellType.MARKDOWN -> markdownData
        // DATA_WRANGLER maps to plain code data, not to the data_wrangler entry.
        JupyterCellType.DATA_WRANGLER -> getCodeData(notebook)
        JupyterCellType.SQL -> sqlDataOrNull
        JupyterCellType.DATA_INPUT -> getDataImportCellData(notebook)
        JupyterCellType.CODE -> getCodeData(notebook)
        JupyterCellType.VISUALIZATION -> getVisualizationCellData(notebook)
        // These values, like MAGIC, have no entry and return null, so callers must handle a
        // missing result.
        JupyterCellType.UNDEFINED, JupyterCellType.CODE_OR_MAGIC -> null
      }
    }
  }
}
