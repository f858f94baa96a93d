/*
 * Describes the kinds of cell a notebook can hold. Each entry pairs an editor language, an
 * nbformat cell type, the cell-lines type used by notebook visualization, and an optional header
 * suffix. The companion builds entries on demand. Code and data-import entries take the notebook's
 * default code language, and the SQL entry exists only when an SQL language is available.
 * getAvailableLangData lists the offered kinds, and getDataByJupyterCellType looks up one kind.
 */
package com.intellij.jupyter.core.jupyter.lang

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.lang.Language
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.fileTypes.PlainTextLanguage
import org.jetbrains.plugins.notebooks.psi.jupyter.getMarkdownLanguage
import org.jetbrains.plugins.notebooks.psi.jupyter.getSqlLanguageOrNull
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

data class JupyterLangData(
  val language: Language,
  val jupyterCellType: JupyterCellType,
  val cellType: NotebookCellLines.CellType,
  val headerSuffix: String?) {

  companion object {
    /**
     * Only the raw entry is a shared instance; the others are built anew on each call, and
     * data-class equality still makes the copies equal.
     */
    private val rawData = JupyterLangData(PlainTextLanguage.INSTANCE, JupyterCellType.RAW, NotebookCellLines.CellType.RAW, "raw")

    fun getRawData() = rawData

    private fun getMarkdownData() = JupyterLangData(
      getMarkdownLanguage(),
      JupyterCellType.MARKDOWN,
      NotebookCellLines.CellType.MARKDOWN,
      "md")

    /**
     * HTML and heading entries share plain text and the RAW cell-lines type, and differ only in
     * cell type and suffix.
     */
    private fun getHtmlData() = JupyterLangData(
      PlainTextLanguage.INSTANCE,
      JupyterCellType.HTML,
      NotebookCellLines.CellType.RAW,
      "html")

    private fun getHeadingData() = JupyterLangData(
      PlainTextLanguage.INSTANCE,
      JupyterCellType.HEADING,
      NotebookCellLines.CellType.RAW,
      "heading")

    private fun getSqlDataOrNull(): JupyterLangData? {
      // The null propagates, so SQL is left out of the available list and its lookup returns null.
      val sqlLanguage = getSqlLanguageOrNull() ?: return null
      return JupyterLangData(
        sqlLanguage,
        JupyterCellType.SQL,
        NotebookCellLines.CellType.CODE,
        "sql")
    }

    /**
     * The code entry has a null suffix, unlike every other entry here.
     */
    private fun getCodeData(notebook: BackedNotebookVirtualFile) = JupyterLangData(
      JupyterCellLinesProvider.Util.getDefaultCodeLanguage(notebook.notebook),
      JupyterCellType.CODE,
      NotebookCellLines.CellType.CODE,
      null)

    /**
     * The data-import entry appears only through getDataByJupyterCellType and is not part of the
     * available list.
     */
    private fun getDataImportCellData(notebook: BackedNotebookVirtualFile) = JupyterLangData(
      JupyterCellLinesProvider.Util.getDefaultCodeLanguage(notebook.notebook),
      JupyterCellType.DATA_IMPORT,
      NotebookCellLines.CellType.CODE,
      "data_import")

    fun getAvailableLangData(notebook: BackedNotebookVirtualFile): List<JupyterLangData> {
      // listOfNotNull drops only the missing SQL entry and keeps the order code, SQL, markdown,
      // raw, heading, HTML.
      return listOfNotNull(
        getCodeData(notebook),
        getSqlDataOrNull(),
        getMarkdownData(),
        getRawData(),
        getHeadingData(),
        getHtmlData()
      )
    }

    fun getDataByJupyterCellType(notebook: BackedNotebookVirtualFile, cellType: JupyterCellType): JupyterLangData? {
      // This `when` covers every JupyterCellType value; MAGIC, UNDEFINED and CODE_OR_MAGIC have no
      // entry and yield null.
      return when (cellType) {
        JupyterCellType.RAW -> getRawData()
        JupyterCellType.HTML -> getHtmlData()
        JupyterCellType.HEADING -> getHeadingData()
        JupyterCellType.MARKDOWN -> getMarkdownData()
        JupyterCellType.SQL -> getSqlDataOrNull()
        JupyterCellType.DATA_IMPORT -> getDataImportCellData(notebook)
        JupyterCellType.CODE -> getCodeData(notebook)
        JupyterCellType.MAGIC -> null
        JupyterCellType.UNDEFINED -> null
        JupyterCellType.CODE_OR_MAGIC -> null
      }
    }
  }
}
