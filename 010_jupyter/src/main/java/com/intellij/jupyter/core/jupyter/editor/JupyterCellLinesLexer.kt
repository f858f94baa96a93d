/*
 * Splits notebook text into cells by running the Jupyter flex lexer through the shared default
 * marker sequence. For each marker token it supplies a cell type and a key map holding the Jupyter
 * cell type and the language. Markdown and raw markers map directly to their cell data. Code
 * markers are split by their header text into SQL, data input, data wrangler, HTML, heading or
 * ordinary code cells. Only rawData is built once per lexer instance; all other data pairs are
 * rebuilt on each markerSequence call.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.lang.Language
import com.intellij.lexer.FlexAdapter
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellLinesLexer
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.util.keyFMap.KeyFMap
import org.jetbrains.plugins.notebooks.psi.jupyter.markdownLanguage
import org.jetbrains.plugins.notebooks.psi.jupyter.sqlLanguageOrNull
import org.jetbrains.plugins.notebooks.psi.jupyter.lang._JupyterLexer
import org.jetbrains.plugins.notebooks.psi.jupyter.lexer.JupyterCellTypeAwareLexer
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterTypes

class JupyterCellLinesLexer : NotebookCellLinesLexer {
  val rawData: Pair<NotebookCellLines.CellType, KeyFMap> = Pair(
    NotebookCellLines.CellType.RAW,
    makeData(JupyterCellType.RAW, PlainTextLanguage.INSTANCE)
  )

  /**
   * Starts from the empty map, so each call returns a map holding exactly the Jupyter cell type
   * and the interval language.
   */
  private fun makeData(jupyterCellType: JupyterCellType, language: Language): KeyFMap = KeyFMap.EMPTY_MAP
    .plus(JupyterCellLinesProvider.Util.NOTEBOOK_CELL_LINES_INTERVAL_JUPYTER_CELL_TYPE, jupyterCellType)
    .plus(NotebookCellLines.INTERVAL_LANGUAGE_KEY, language)


  override fun markerSequence(
    chars: CharSequence,
    ordinalIncrement: Int,
    offsetIncrement: Int,
    defaultLanguage: Language,
  ): Sequence<NotebookCellLinesLexer.Marker> {
    // These pairs are built per call because the code and data input entries use the caller's
    // defaultLanguage; for example, a Python default makes both of those cell kinds Python.
    val markdownCellData = Pair(
      NotebookCellLines.CellType.MARKDOWN,
      makeData(JupyterCellType.MARKDOWN, markdownLanguage)
    )

    val codeData = Pair(
      NotebookCellLines.CellType.CODE,
      makeData(JupyterCellType.CODE, defaultLanguage)
    )

    // Falls back to plain text when no SQL language is available.
    val sqlData = Pair(
      NotebookCellLines.CellType.CODE,
      makeData(JupyterCellType.SQL, sqlLanguageOrNull ?: PlainTextLanguage.INSTANCE)
    )

    val dataInputData = Pair(
      NotebookCellLines.CellType.CODE,
      makeData(JupyterCellType.DATA_INPUT, defaultLanguage)
    )

    val dataWranglerData = Pair(
      NotebookCellLines.CellType.CODE,
      makeData(JupyterCellType.DATA_WRANGLER, PlainTextLanguage.INSTANCE)
    )

    val htmlData = Pair(
      NotebookCellLines.CellType.RAW,
      makeData(JupyterCellType.HTML, PlainTextLanguage.INSTANCE)
    )

    val headingData = Pair(
      NotebookCellLines.CellType.RAW,
      makeData(JupyterCellType.HEADING, PlainTextLanguage.INSTANCE)
    )

    return NotebookCellLinesLexer.defaultMarkerSequence(
      lexerProducer = { FlexAdapter(_JupyterLexer()) },
      tokenTypeToData = { lexer ->
        when (lexer.tokenType) {
          JupyterTypes.MARKDOWN_MARKER -> markdownCellData
          JupyterTypes.RAW_MARKER -> rawData
          // The header text of the marker token picks the subtype, and any header not listed
          // yields ordinary code data. The html and heading headers arrive as code markers but are
          // reported as RAW cells.
          JupyterTypes.CODE_MARKER -> when (JupyterCellTypeAwareLexer.extractHeaderText(lexer.tokenText)) {
            "sql" -> sqlData
            "data_input" -> dataInputData
            "data_wrangler" -> dataWranglerData
            "html" -> htmlData
            "heading" -> headingData
            else -> codeData
          }
          else -> null
        }
      },
      chars = chars,
      ordinalIncrement = ordinalIncrement,
      offsetIncrement = offsetIncrement
    )
  }
}
