/*
 * Turns notebook text into cell markers, each paired with a generic notebook cell type and a key
 * map that holds the Jupyter cell type and the language. markerSequence builds one data pair per
 * cell kind, then passes a lexer factory and a token classifier to the shared
 * defaultMarkerSequence helper. Code markers are split further by their header text, so several
 * Jupyter kinds share the CODE type but carry different data. The raw pair is kept on the instance
 * so the provider can reuse it.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.lang.Language
import com.intellij.lexer.FlexAdapter
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellLinesLexer
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.util.keyFMap.KeyFMap
import kotlin.sequences.Sequence
import org.jetbrains.plugins.notebooks.psi.jupyter.lang._JupyterLexer
import org.jetbrains.plugins.notebooks.psi.jupyter.lexer.JupyterCellTypeAwareLexer
import org.jetbrains.plugins.notebooks.psi.jupyter.markdownLanguage
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterTypes
import org.jetbrains.plugins.notebooks.psi.jupyter.sqlLanguageOrNull

/**
 * A lexer that splits a Jupyter notebook's text into markers based on cell markers.
 *
 * Each marker gets a cell type (code, markdown or raw) along with user data holding its Jupyter cell type and
 * programming language.
 */
class JupyterCellLinesLexer : NotebookCellLinesLexer {

  /**
   * Built once per instance because it does not depend on the default language, and read by the
   * provider's makeIntervals.
   */
  val rawData = NotebookCellLines.CellType.RAW to makeData(JupyterCellType.RAW, PlainTextLanguage.INSTANCE)

  override fun markerSequence(chars: CharSequence,
                              ordinalIncrement: Int,
                              offsetIncrement: Int,
                              defaultLanguage: Language): Sequence<NotebookCellLinesLexer.Marker> {
    // These pairs are rebuilt on every call because code, data import and data input cells use the
    // caller's defaultLanguage, and SQL falls back to plain text when no SQL language is
    // available.
    val markdownData = NotebookCellLines.CellType.MARKDOWN to makeData(JupyterCellType.MARKDOWN, markdownLanguage)
    val codeData = NotebookCellLines.CellType.CODE to makeData(JupyterCellType.CODE, defaultLanguage)
    val sqlData = NotebookCellLines.CellType.CODE to makeData(JupyterCellType.SQL, sqlLanguageOrNull ?: PlainTextLanguage.INSTANCE)
    val dataImportData = NotebookCellLines.CellType.CODE to makeData(JupyterCellType.DATA_IMPORT, defaultLanguage)
    val dataInputData = NotebookCellLines.CellType.CODE to makeData(JupyterCellType.DATA_INPUT, defaultLanguage)
    // HTML and heading cells come from code markers but get the RAW cell type and the plain text
    // language.
    val htmlData = NotebookCellLines.CellType.RAW to makeData(JupyterCellType.HTML, PlainTextLanguage.INSTANCE)
    val headingData = NotebookCellLines.CellType.RAW to makeData(JupyterCellType.HEADING, PlainTextLanguage.INSTANCE)
    return NotebookCellLinesLexer.defaultMarkerSequence({ FlexAdapter(_JupyterLexer()) }, { lexer: FlexAdapter ->
      when {
        // Tokens other than the three marker types map to null.
        lexer.tokenType == JupyterTypes.MARKDOWN_MARKER -> markdownData
        lexer.tokenType == JupyterTypes.RAW_MARKER -> rawData
        lexer.tokenType == JupyterTypes.CODE_MARKER -> {
          // Only these five header strings pick special data, and any other header text gives
          // ordinary code data.
          when (JupyterCellTypeAwareLexer.extractHeaderText(lexer.tokenText)) {
            "data_import" -> dataImportData
            "data_input" -> dataInputData
            "sql" -> sqlData
            "html" -> htmlData
            "heading" -> headingData
            else -> codeData
          }
        }

        else -> null
      }
    }, chars, ordinalIncrement, offsetIncrement)
  }

  private fun makeData(jupyterCellType: JupyterCellType, language: Language): KeyFMap =
    KeyFMap.EMPTY_MAP
      .plus(JupyterCellLinesProvider.Util.NOTEBOOK_CELL_LINES_INTERVAL_JUPYTER_CELL_TYPE, jupyterCellType)
      .plus(NotebookCellLines.INTERVAL_LANGUAGE_KEY, language)
}
