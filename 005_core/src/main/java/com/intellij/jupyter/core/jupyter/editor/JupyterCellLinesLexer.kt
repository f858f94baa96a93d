/*
 * Splits notebook text into cells by running the Jupyter flex lexer and turning each marker token
 * into a generic cell type paired with a KeyFMap. The map holds the Jupyter cell type and the
 * language for that cell. Markdown and raw markers map directly. Code markers are refined by their
 * header text into SQL, data wrangler, visualization, heading, HTML, data input or ordinary code
 * cells.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.lang.Language
import com.intellij.lexer.FlexAdapter
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellLinesLexer
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.util.keyFMap.KeyFMap
import org.jetbrains.plugins.notebooks.psi.jupyter.lang._JupyterLexer
import org.jetbrains.plugins.notebooks.psi.jupyter.lexer.JupyterCellTypeAwareLexer
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterTypes
import org.jetbrains.plugins.notebooks.psi.jupyter.markdownLanguage
import org.jetbrains.plugins.notebooks.psi.jupyter.sqlLanguageOrNull

class JupyterCellLinesLexer : NotebookCellLinesLexer {
  private fun makeData(jupyterCellType: JupyterCellType, language: Language): KeyFMap {
    // KeyFMap is immutable, so each plus returns a new map; the result holds exactly these two
    // entries.
    return KeyFMap.EMPTY_MAP.plus(JupyterCellLinesProvider.Util.NOTEBOOK_CELL_LINES_INTERVAL_JUPYTER_CELL_TYPE, jupyterCellType).plus(NotebookCellLines.INTERVAL_LANGUAGE_KEY, language)
  }
  /**
   * Built once per lexer instance, because neither its type nor its language depends on the call's
   * arguments.
   */
  val rawData = NotebookCellLines.CellType.RAW to makeData(JupyterCellType.RAW, PlainTextLanguage.INSTANCE)

  override fun markerSequence(chars: CharSequence,
                              ordinalIncrement: Int,
                              offsetIncrement: Int,
                              defaultLanguage: Language): Sequence<NotebookCellLinesLexer.Marker> {
    val markdownData = NotebookCellLines.CellType.MARKDOWN to makeData(JupyterCellType.MARKDOWN, markdownLanguage)
    val codeData = NotebookCellLines.CellType.CODE to makeData(JupyterCellType.CODE, defaultLanguage)
    // Falls back to plain text when no SQL language is available.
    val sqlLang = sqlLanguageOrNull ?: PlainTextLanguage.INSTANCE
    val sqlData = NotebookCellLines.CellType.CODE to makeData(JupyterCellType.SQL, sqlLang)
    val dataInputData = NotebookCellLines.CellType.CODE to makeData(JupyterCellType.DATA_INPUT, defaultLanguage)
    val dataWranglerData = NotebookCellLines.CellType.CODE to makeData(JupyterCellType.DATA_WRANGLER, PlainTextLanguage.INSTANCE)
    val letsPlotData = NotebookCellLines.CellType.CODE to makeData(JupyterCellType.VISUALIZATION, PlainTextLanguage.INSTANCE)
    // HTML and heading cells come from code markers but are reported as RAW cells with plain-text
    // language.
    val htmlData = NotebookCellLines.CellType.RAW to makeData(JupyterCellType.HTML, PlainTextLanguage.INSTANCE)
    val headingData = NotebookCellLines.CellType.RAW to makeData(JupyterCellType.HEADING, PlainTextLanguage.INSTANCE)
    return NotebookCellLinesLexer.defaultMarkerSequence(
    lexerProvider = { FlexAdapter(_JupyterLexer()) },
    extractData = { lexer: FlexAdapter ->
      when (lexer.tokenType) {
        // Only the three marker token types produce data; every other token maps to null.
        JupyterTypes.MARKDOWN_MARKER -> markdownData
        JupyterTypes.RAW_MARKER -> rawData
        JupyterTypes.CODE_MARKER -> {
          // Any unknown or absent header falls back to codeData with defaultLanguage; for example,
          // a "sql" header yields a CODE cell with Jupyter type SQL.
          when (JupyterCellTypeAwareLexer.extractHeaderText(lexer.tokenText)) {
            "sql" -> sqlData
            "data_wrangler" -> dataWranglerData
            "visualization" -> letsPlotData
            "heading" -> headingData
            "html" -> htmlData
            "data_input" -> dataInputData
            else -> codeData
          }
        }
        else -> null
      }
    },
    chars, ordinalIncrement, offsetIncrement)
  }
}
