/*
 * Text output component for error outputs that creates the error-specific console view and sizes
 * itself from the same content lines that view displays.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.error

import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterErrorOutputDataKey
import com.intellij.jupyter.core.jupyter.editor.outputs.console.JupyterOutputConsoleView
import com.intellij.jupyter.core.jupyter.editor.outputs.console.TextOutputComponentBase
import com.intellij.openapi.editor.impl.EditorImpl

class ErrorTextOutputComponent(editor: EditorImpl) : TextOutputComponentBase<JupyterErrorOutputDataKey>(editor) {
  override fun createConsoleView(): JupyterOutputConsoleView<JupyterErrorOutputDataKey> {
    return JupyterErrorOutputConsoleView(editor, this)
  }

  override fun getPreferredLinesCount(): Int {
    val data = currentData ?: return super.getPreferredLinesCount()

    val contents = ErrorOutputContentProvider.getContent(data)

    // Two lines are added beyond the content lines, so a 5-line traceback asks for 7 lines.
    return contents.size + 2
  }
}
