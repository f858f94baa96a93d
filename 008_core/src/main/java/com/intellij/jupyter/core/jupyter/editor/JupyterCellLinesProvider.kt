/*
 * Supplies cell intervals for Jupyter documents by running JupyterCellLinesLexer over the text
 * rather than updating intervals incrementally. Util holds the key under which each interval
 * stores its Jupyter cell type, an accessor for that value, and helpers that build intervals and
 * pick a default code language.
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

class JupyterCellLinesProvider : NonIncrementalCellLinesProvider(
  LexerIntervalsGenerator(JupyterCellLinesLexer())) {

  object Util {
    val NOTEBOOK_CELL_LINES_INTERVAL_JUPYTER_CELL_TYPE: Key<JupyterCellType> = Key.create("com.intellij.jupyter.core.jupyter.nbformat.jupyterCellType")

    val NotebookCellLines.Interval.jupyterCellType: JupyterCellType?
      get() = get(NOTEBOOK_CELL_LINES_INTERVAL_JUPYTER_CELL_TYPE)

    fun makeIntervals(lexer: JupyterCellLinesLexer,
                      document: Document,
                      language: Language): List<NotebookCellLines.Interval> {
      val charsSequence = document.charsSequence
      // Both increments are zero, so markers are numbered and placed from the start of the
      // document.
      val markers = lexer.markerSequence(charsSequence, 0, 0, language).toList()
      val data = lexer.rawData.second
      return NotebookCellLinesLexer.defaultIntervals(document, markers, data, data)
    }

    /**
     * A notebook language that has a base language resolves to that base, and a missing notebook
     * or language gives plain text.
     */
    fun getDefaultCodeLanguage(notebook: JupyterNotebook?): Language =
      notebook?.language?.let { it.baseLanguage ?: it } ?: PlainTextLanguage.INSTANCE
  }
}
