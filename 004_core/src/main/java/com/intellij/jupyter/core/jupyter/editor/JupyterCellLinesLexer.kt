/*
 * Turns notebook text into cell markers by running the Jupyter flex lexer and mapping each marker
 * token to a cell type plus a key map. The map holds the Jupyter cell type provider and the cell's
 * language. Markdown and raw markers get fixed data. Code markers choose a provider from the
 * header text inside the token. The companion's rawData is also used by JupyterCellLinesProvider
 * as its default interval data.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.core.types.MarkdownJupyterCellTypeProvider
import com.intellij.lang.Language
import com.intellij.lexer.FlexAdapter
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellLinesLexer
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.util.keyFMap.KeyFMap
import org.jetbrains.plugins.notebooks.psi.jupyter.lang._JupyterLexer
import org.jetbrains.plugins.notebooks.psi.jupyter.lexer.JupyterCellTypeAwareLexer
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellTypeProvider
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterTypes

class JupyterCellLinesLexer : NotebookCellLinesLexer {
  override fun markerSequence(
    chars: CharSequence,
    ordinalIncrement: Int,
    offsetIncrement: Int,
    defaultLanguage: Language
  ): Sequence<NotebookCellLinesLexer.Marker> {
    // Built once per call, before the sequence is walked, so every markdown marker in this pass
    // shares the same pair.
    val markdownData: Pair<CellType, KeyFMap> = Pair(
      MarkdownJupyterCellTypeProvider().cellType,
      makeData(
        MarkdownJupyterCellTypeProvider().jupyterCellType,
        MarkdownJupyterCellTypeProvider().getLanguage(defaultLanguage)
      )
    )

    return NotebookCellLinesLexer.defaultMarkerSequence(
      { FlexAdapter(_JupyterLexer()) },
      {
        val tokenType = it.tokenType
        // Tokens are checked in order: markdown, raw, then code; any other token maps to null.
        if (tokenType == JupyterTypes.MARKDOWN_MARKER) {
          markdownData
        }
        else if (tokenType == JupyterTypes.RAW_MARKER) {
          rawData
        }
        else if (tokenType == JupyterTypes.CODE_MARKER) {
          // A null header means the marker carries no header text, so the plain code provider is
          // used.
          val codeHeader = JupyterCellTypeAwareLexer.extractHeaderText(it.tokenText)
          val typeProvider =
            if (codeHeader != null) {
              // An unknown header also falls back to the code provider, so every code marker gets
              // a provider.
              JupyterCellTypeProvider.providerByHeader(codeHeader) ?: JupyterCellTypeProvider.providerByType(JupyterCellType.CODE)
            }
            else {
              JupyterCellTypeProvider.providerByType(JupyterCellType.CODE)
            }

          typeProvider.let {
            Pair(
              it.cellType,
              makeData(it.jupyterCellType, it.getLanguage(defaultLanguage))
            )
          }
        }
        else {
          // No cell data is produced for tokens that are not cell markers.
          null
        }
      },
      chars,
      ordinalIncrement,
      offsetIncrement
    )
  }

  companion object {
    /**
     * The provider stored is looked up again by cell type. It is the one registered for that type,
     * not necessarily the instance chosen from a header.
     */
    private fun makeData(jupyterCellType: JupyterCellType, language: Language): KeyFMap =
      KeyFMap.EMPTY_MAP
        .plus(JupyterCellLinesProvider.Util.NOTEBOOK_CELL_LINES_INTERVAL_JUPYTER_CELL_TYPE_PROVIDER,
              JupyterCellTypeProvider.providerByType(jupyterCellType))
        .plus(NotebookCellLines.INTERVAL_LANGUAGE_KEY, language)

    /**
     * Raw cells always use plain text, whatever the default language is.
     */
    val rawData: Pair<CellType, KeyFMap> = Pair(
      CellType.RAW,
      makeData(
        JupyterCellType.RAW,
        PlainTextLanguage.INSTANCE
      )
    )
  }
}
