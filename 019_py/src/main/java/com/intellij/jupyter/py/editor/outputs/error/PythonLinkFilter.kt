/*
 * Turns traceback lines in notebook error output into links that jump to the cited cell line. It
 * highlights the range found by the stack-line parser.
 */
package com.intellij.jupyter.py.editor.outputs.error

import com.intellij.execution.filters.Filter
import com.intellij.jupyter.core.jupyter.editor.outputs.error.PythonStacktraceUtils
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookBase
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.DumbAware

internal class PythonLinkFilter(val editor: EditorImpl) : Filter, DumbAware {
  /**
   * The cast runs on every access and expects a Jupyter notebook behind the editor.
   */
  val notebook: JupyterNotebookBase
    get() = editor.notebookFile.notebook as JupyterNotebookBase

  override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
    val info = PythonStacktraceUtils.linkifyStackLine(line, entireLength) ?: return null

    val hyperlinkInfo = JupyterCellHyperlinkInfo(info.runCount, info.cellLine, this)

    // Lines the parser cannot linkify return null and stay plain text.
    return Filter.Result(info.highlightRange.first, info.highlightRange.last, hyperlinkInfo)
  }
}
