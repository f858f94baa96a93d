/*
 * Shows a single text output in a console view it creates, and reports its preferred height as one
 * line per string of the current data.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.text

import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterTextOutputDataKey
import com.intellij.jupyter.core.jupyter.editor.outputs.console.JupyterOutputConsoleView
import com.intellij.jupyter.core.jupyter.editor.outputs.console.TextOutputComponentBase
import com.intellij.openapi.editor.impl.EditorImpl

class TextOutputComponent(editor: EditorImpl) : TextOutputComponentBase<JupyterTextOutputDataKey>(editor) {

  override fun createConsoleView(): JupyterOutputConsoleView<JupyterTextOutputDataKey> = JupyterTextOutputConsoleView(editor, this)

  override fun getPreferredLinesCount(): Int {
    val output = currentData
    if (output == null) {
      return super.getPreferredLinesCount()
    }
    // Strings are counted, not the newlines inside them, so one string holding two
    // newline-separated lines still counts once.
    return output.strings.size
  }

  companion object {
    const val SCROLL_PANE_BORDER_HEIGHT: Int = 5
  }
}
