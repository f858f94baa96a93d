/*
 * Describes each Jupyter cell kind as a bundle of editor language, nbformat cell type, cell-lines
 * type and an optional header suffix. The companion object builds these bundles. Two are single
 * stored instances, some are rebuilt on every access, and the notebook-based ones take their
 * language from the notebook's default code language. getAvailableLangData returns a fixed subset
 * of kinds, while getDataByJupyterCellType maps one nbformat type to its bundle or to null.
 */
package com.intellij.jupyter.core.jupyter.lang

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.lang.Language
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellLines.CellType.CODE
import com.intellij.notebooks.visualization.NotebookCellLines.CellType.RAW
import com.intellij.openapi.fileTypes.PlainTextLanguage
import org.jetbrains.plugins.notebooks.psi.jupyter.getMarkdownLanguage
import org.jetbrains.plugins.notebooks.psi.jupyter.getSqlLanguageOrNull
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/**
 * Being a data class, two bundles built separately with equal fields compare equal, so freshly
 * rebuilt entries match earlier ones. Only the plain code bundle has a null headerSuffix.
 */
data class JupyterLangData(
  val language: Language,
  val jupyterCellType: JupyterCellType,
  val cellType: NotebookCellLines.CellType,
  val headerSuffix: String?,
) {
  companion object {
    /**
     * Stored once, so every lookup returns the same instance.
     */
    val rawData: JupyterLangData = JupyterLangData(PlainTextLanguage.INSTANCE, JupyterCellType.RAW, NotebookCellLines.CellType.RAW, "raw")
    /**
     * Has CODE cell lines and plain text; a lookup by DATA_WRANGLER never returns this entry.
     */
    private val dataWranglerCellData: JupyterLangData = JupyterLangData(PlainTextLanguage.INSTANCE, JupyterCellType.DATA_WRANGLER, NotebookCellLines.CellType.CODE, "data_wrangler")
    /**
     * These are getters, not stored values, so the markdown and SQL language lookups run again on
     * each access.
     */
    private val markdownData: JupyterLangData get() = JupyterLangData(getMarkdownLanguage(), JupyterCellType.MARKDOWN, NotebookCellLines.CellType.MARKDOWN, "md")
    private val htmlData: JupyterLangData get() = JupyterLangData(PlainTextLanguage.INSTANCE, JupyterCellType.HTML, NotebookCellLines.CellType.RAW, "html")
    private val headingData: JupyterLangData get() = JupyterLangData(PlainTextLanguage.INSTANCE, JupyterCellType.HEADING, NotebookCellLines.CellType.RAW, "heading")
    /**
     * Null when no SQL language is found, which in turn drops SQL from both public lookups.
     */
    private val sqlDataOrNull: JupyterLangData? get() = getSqlLanguageOrNull()?.let { JupyterLangData(it, JupyterCellType.SQL, CODE, "sql") }

    /**
     * Uses the notebook's default code language, so the result differs between notebooks with
     * different kernels.
     */
    private fun getCodeData(notebook:BackedNotebookVirtualFile): JupyterLangData =
      JupyterLangData(JupyterCellLinesProvider.Util.getDefaultCodeLanguage(notebook.notebook), JupyterCellType.CODE, CODE, null)

    /**
     * Unlike the other notebook-based entries, this one uses RAW cell lines while still keeping
     * the code language.
     */
    private fun getDataImportCellData(notebook:BackedNotebookVirtualFile): JupyterLangData =
      JupyterLangData(JupyterCellLinesProvider.Util.getDefaultCodeLanguage(notebook.notebook), JupyterCellType.DATA_INPUT, RAW, "data_input")

    private fun getVisualizationCellData(notebook:BackedNotebookVirtualFile): JupyterLangData =
      JupyterLangData(JupyterCellLinesProvider.Util.getDefaultCodeLanguage(notebook.notebook), JupyterCellType.VISUALIZATION, CODE, "visualization")

    private fun getVariableCheckboxCellData(notebook:BackedNotebookVirtualFile): JupyterLangData =
      JupyterLangData(JupyterCellLinesProvider.Util.getDefaultCodeLanguage(notebook.notebook), JupyterCellType.CHECKBOX, CODE, "checkbox")

    private fun getVariableTextCellData(notebook:BackedNotebookVirtualFile): JupyterLangData =
      JupyterLangData(JupyterCellLinesProvider.Util.getDefaultCodeLanguage(notebook.notebook), JupyterCellType.TEXT_FIELD, CODE, "text")

    private fun getVariableDropdownCellData(notebook:BackedNotebookVirtualFile): JupyterLangData =
      JupyterLangData(JupyterCellLinesProvider.Util.getDefaultCodeLanguage(notebook.notebook), JupyterCellType.DROPDOWN, CODE, "dropdown")

    private fun getVariableNumberCellData(notebook:BackedNotebookVirtualFile): JupyterLangData =
      JupyterLangData(JupyterCellLinesProvider.Util.getDefaultCodeLanguage(notebook.notebook), JupyterCellType.NUMBER_FIELD, CODE, "number")

    /**
     * listOfNotNull removes only a missing SQL entry, giving 7 entries or 6 without SQL. Data
     * input, visualization and the variable cell kinds are absent from this list and are reachable
     * only through getDataByJupyterCellType.
     */
    fun getAvailableLangData(notebook:BackedNotebookVirtualFile): List<JupyterLangData> = listOfNotNull(
        getCodeData(notebook),
        sqlDataOrNull,
        markdownData,
        rawData,
        dataWranglerCellData,
        headingData,
        htmlData,
    )

    /**
     * Returns null for SQL when no SQL language exists, and for any type without a branch.
     */
    fun getDataByJupyterCellType(notebook:BackedNotebookVirtualFile,cellType: JupyterCellType): JupyterLangData? {
      return when (cellType) {
        JupyterCellType.RAW -> rawData
        JupyterCellType.HTML -> htmlData
        JupyterCellType.HEADING -> headingData
        JupyterCellType.MARKDOWN -> markdownData
        JupyterCellType.SQL -> sqlDataOrNull
        JupyterCellType.DATA_INPUT -> getDataImportCellData(notebook)
        JupyterCellType.CHECKBOX -> getVariableCheckboxCellData(notebook)
        JupyterCellType.TEXT_FIELD -> getVariableTextCellData(notebook)
        JupyterCellType.DROPDOWN -> getVariableDropdownCellData(notebook)
        JupyterCellType.NUMBER_FIELD -> getVariableNumberCellData(notebook)
        JupyterCellType.CODE -> getCodeData(notebook)
        // Yields the plain code bundle, whose jupyterCellType is CODE and whose headerSuffix is
        // null.
        JupyterCellType.DATA_WRANGLER -> getCodeData(notebook)
        JupyterCellType.VISUALIZATION -> getVisualizationCellData(notebook)
        else -> null
      }
    }
  }
}
