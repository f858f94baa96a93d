/*
 * Installs on an editor's gutter a line number converter that numbers lines relative to their
 * cell. It hides numbers outside code cells unless the editor is a diff kind.
 */
package com.intellij.jupyter.core.editor

import com.intellij.notebooks.ui.visualization.NotebookEditorAppearanceUtils
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LineNumberConverter

class JupyterLineNumberConverterSetter private constructor() {
  companion object {
    val instance: JupyterLineNumberConverterSetter = JupyterLineNumberConverterSetter()
  }

  fun setConverterToEditor(editor: Editor) {
    editor.gutter.setLineNumberConverter(getLineNumberConverter())
  }

  private fun getLineNumberConverter(): LineNumberConverter {
    return object : LineNumberConverter {
      override fun convert(editor: Editor, lineNumber: Int): Int? {
        val trueLineNumber = lineNumber - 1
        val notebookCellLines = NotebookCellLines.get(editor)
        val interval = notebookCellLines.intervalsIterator(trueLineNumber).next()
        if (interval.type != NotebookCellLines.CellType.CODE && !NotebookEditorAppearanceUtils.isDiffKind(editor)) {
          return null
        }
        val adjustedLineNumber = lineNumber - interval.lines.first() - 1
        return if (adjustedLineNumber < 1) null else adjustedLineNumber
      }

      override fun getMaxLineNumber(editor: Editor): Int {
        return editor.document.lineCount
      }
    }
  }
}
