/*
 * Splits a notebook's text into cell markers by running the Jupyter flex lexer through
 * defaultMarkerSequence. Each marker token is mapped to a pair of a general cell kind and a
 * KeyFMap that holds the Jupyter cell type and the language for that cell's interval. Markdown and
 * raw markers map directly, while code markers are split further by their header text. The pairs
 * are built once per call, so all markers of one kind within a call share the same map.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.lang.Language
import com.intellij.lexer.FlexAdapter
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellLines.CellType
import com.intellij.notebooks.visualization.NotebookCellLines.Companion.INTERVAL_LANGUAGE_KEY
import com.intellij.notebooks.visualization.NotebookCellLinesLexer
import com.intellij.notebooks.visualization.NotebookCellLinesLexer.Marker
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.util.keyFMap.KeyFMap
import kotlin.Pair
import kotlin.sequences.Sequence
import org.jetbrains.plugins.notebooks.psi.jupyter.getMarkdownLanguage
import org.jetbrains.plugins.notebooks.psi.jupyter.sqlLanguageOrNull
import org.jetbrains.plugins.notebooks.psi.jupyter.lang._JupyterLexer
import org.jetbrains.plugins.notebooks.psi.jupyter.lexer.JupyterCellTypeAwareLexer
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterTypes

class JupyterCellLinesLexer : NotebookCellLinesLexer {
  override fun markerSequence(
    chars: CharSequence,
    ordinalIncrement: Int,
    offsetIncrement: Int,
    defaultLanguage: Language,
  ): Sequence<Marker> {
    // Markdown cells get the markdown language, while raw cells reuse the rawData pair built once
    // per lexer instance.
    val md = CellType.MARKDOWN to makeData(JupyterCellType.MARKDOWN, getMarkdownLanguage())
    val raw = rawData
    val code = CellType.CODE to makeData(JupyterCellType.CODE, defaultLanguage)
    // SQL cells fall back to plain text when sqlLanguageOrNull is null, so the interval always
    // carries a non-null language.
    val sql = CellType.CODE to makeData(JupyterCellType.SQL, sqlLanguageOrNull ?: PlainTextLanguage.INSTANCE)
    // Data input cells keep defaultLanguage like ordinary code cells, while the other special
    // code-cell kinds below are plain text.
    val dataInput = CellType.CODE to makeData(JupyterCellType.DATA_INPUT, defaultLanguage)
    val dataWrangler = CellType.CODE to makeData(JupyterCellType.DATA_WRANGLER, PlainTextLanguage.INSTANCE)
    val letsPlot = CellType.CODE to makeData(JupyterCellType.VISUALIZATION, PlainTextLanguage.INSTANCE)
    val checkbox = CellType.CODE to makeData(JupyterCellType.CHECKBOX, PlainTextLanguage.INSTANCE)
    val text = CellType.CODE to makeData(JupyterCellType.TEXT_FIELD, PlainTextLanguage.INSTANCE)
    val dropdown = CellType.CODE to makeData(JupyterCellType.DROPDOWN, PlainTextLanguage.INSTANCE)
    val number = CellType.CODE to makeData(JupyterCellType.NUMBER_FIELD, PlainTextLanguage.INSTANCE)
    // The html and heading pairs are only reached from CODE_MARKER headers, yet they are reported
    // as CellType.RAW rather than CODE.
    val html = CellType.RAW to makeData(JupyterCellType.HTML, PlainTextLanguage.INSTANCE)
    val heading = CellType.RAW to makeData(JupyterCellType.HEADING, PlainTextLanguage.INSTANCE)
    return defaultMarkerSequence(
      provider = { FlexAdapter(_JupyterLexer()) },
      mapCellMarker = {
        when (tokenType) {
          // Any token other than the three marker types maps to null.
          JupyterTypes.MARKDOWN_MARKER -> md
          JupyterTypes.RAW_MARKER -> raw

          // Code cells are further distinguished by the type named in their header
          JupyterTypes.CODE_MARKER -> when (JupyterCellTypeAwareLexer.extractHeaderText(tokenText)) {
            "visualization" -> letsPlot
            "sql" -> sql
            "data_wrangler" -> dataWrangler
            "dropdown" -> dropdown
            "number" -> number
            "text" -> text
            "checkbox" -> checkbox
            "html" -> html
            "heading" -> heading
            "data_input" -> dataInput
            else -> code
          }

          else -> null
        }
      },
      chars = chars,
      ordinalIncrement = ordinalIncrement,
      offsetIncrement = offsetIncrement,
    )
  }

  /**
   * For example, makeData(JupyterCellType.SQL, PlainTextLanguage.INSTANCE) starts from the empty
   * map and returns one whose cell-type key holds SQL and whose INTERVAL_LANGUAGE_KEY holds plain
   * text.
   */
  private fun makeData(jupyterCellType: JupyterCellType, language: Language): KeyFMap = KeyFMap.EMPTY_MAP
    .plus(JupyterCellLinesProvider.Util.NOTEBOOK_CELL_LINES_INTERVAL_JUPYTER_CELL_TYPE, jupyterCellType)
    .plus(INTERVAL_LANGUAGE_KEY, language)

  /**
   * Built when the lexer is constructed, so it is ready before any markerSequence call and the
   * same pair is returned for every raw marker.
   */
  val rawData: Pair<NotebookCellLines.CellType, KeyFMap> =
    CellType.RAW to makeData(JupyterCellType.RAW, PlainTextLanguage.INSTANCE)
}
