/*
 * Supplies cell intervals for Jupyter documents by wrapping JupyterCellLinesLexer in a
 * non-incremental lines provider. Util holds the key under which each interval stores its cell
 * type provider and extension properties that read it back. It also has a one-shot interval
 * builder and the default code language choice.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.lang.Language
import com.intellij.notebooks.visualization.NonIncrementalCellLinesProvider
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellLinesLexer
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.util.Key
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellTypeProvider

class JupyterCellLinesProvider : NonIncrementalCellLinesProvider(LexerIntervalsGenerator(JupyterCellLinesLexer())) {
  object Util {
    val NOTEBOOK_CELL_LINES_INTERVAL_JUPYTER_CELL_TYPE_PROVIDER =
      Key.create<JupyterCellTypeProvider>("com.intellij.jupyter.core.jupyter.nbformat.jupyterCellType")

    /**
     * Null when the interval has no provider stored under the key.
     */
    val NotebookCellLines.Interval.jupyterCellType: JupyterCellType?
      get() = this.jupyterCellTypeProvider?.jupyterCellType

    val NotebookCellLines.Interval.jupyterCellTypeProvider: JupyterCellTypeProvider?
      get() = this.get(NOTEBOOK_CELL_LINES_INTERVAL_JUPYTER_CELL_TYPE_PROVIDER)

    fun makeIntervals(lexer: JupyterCellLinesLexer, document: Document, language: Language): List<NotebookCellLines.Interval> {
      val charsSequence = document.charsSequence
      // Zero ordinal and offset increments make the markers count from the start of the document.
      val markers = lexer.markerSequence(charsSequence, 0, 0, language).toList()
      // Both default-data arguments are the raw plain-text map from JupyterCellLinesLexer.
      return NotebookCellLinesLexer.defaultIntervals(
        document,
        markers,
        JupyterCellLinesLexer.rawData.second,
        JupyterCellLinesLexer.rawData.second
      )
    }

    fun getDefaultCodeLanguage(notebook: JupyterNotebook?): Language {
      // A language with a base language yields that base. A language without one is returned as
      // is. A null notebook or language gives plain text.
      return notebook?.language?.let { it.baseLanguage ?: it } ?: PlainTextLanguage.INSTANCE
    }
  }
}
