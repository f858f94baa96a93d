/*
 * Numbers the gutter per cell, counting content lines from 1 after each cell's marker line.
 */
package com.intellij.jupyter.core.editor

import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.ui.visualization.NotebookUtil
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LineNumberConverter

class JupyterLineNumberConverter : LineNumberConverter {
  override fun convert(editor: Editor, lineNumber: Int): Int? {
    // lineNumber is 1-based and cell intervals are 0-based.
    val trueLineNumber = lineNumber - 1
    val notebookCellLines = NotebookCellLines.get(editor)
    val interval = notebookCellLines.intervalsIterator(trueLineNumber).next()
    // Non-code cells get no numbers, except in diff editors.
    if (interval.type != CellType.CODE && !NotebookUtil.isDiffKind(editor)) {
      return null
    }
    val realLineNumber = lineNumber - interval.lines.first - 1
    return if (realLineNumber < 1) null else realLineNumber
  }

  override fun getMaxLineNumber(editor: Editor): Int? {
    return editor.document.lineCount
  }
}
