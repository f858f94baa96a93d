/*
 * Sizes a merged text output in lines and creates the console view that renders it; before any
 * data is set, the base class decides the count.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.text

import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterMergedTextOutputDataKey
import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterTextOutputDataKey
import com.intellij.jupyter.core.jupyter.editor.outputs.console.JupyterOutputConsoleView
import com.intellij.jupyter.core.jupyter.editor.outputs.console.TextOutputComponentBase
import com.intellij.openapi.editor.impl.EditorImpl

internal class MergedTextOutputComponent(
  editor: EditorImpl
) : TextOutputComponentBase<JupyterMergedTextOutputDataKey>(editor) {
  override fun createConsoleView(): JupyterOutputConsoleView<JupyterMergedTextOutputDataKey> = JupyterMergedTextOutputConsoleView(editor, this)

  override fun getPreferredLinesCount(): Int {
    val result = currentData ?: return super.getPreferredLinesCount()
    // Each string of every merged output counts as one line, so outputs with 3 and 2 strings give
    // 5.
    return result.textOutputs.sumOf { it.strings.size }
  }
}
