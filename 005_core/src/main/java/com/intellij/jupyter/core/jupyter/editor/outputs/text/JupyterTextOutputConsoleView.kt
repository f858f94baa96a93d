/*
 * Shows text output in a console editor through JupyterOutputConsoleView, passing each key's
 * stream type along with its strings.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.text

import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterTextOutputDataKey
import com.intellij.jupyter.core.jupyter.editor.outputs.console.JupyterOutputConsoleView
import com.intellij.jupyter.core.jupyter.editor.outputs.util.setContent
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.EditorImpl

class JupyterTextOutputConsoleView(notebookEditor: EditorImpl,
                                   parentComponent: TextOutputComponent)
  : JupyterOutputConsoleView<JupyterTextOutputDataKey>(notebookEditor, parentComponent) {

  override fun doCreateConsoleEditor(): EditorEx {
    // The cast throws ClassCastException if the superclass returns an EditorEx that is not an
    // EditorImpl.
    return super.doCreateConsoleEditor() as EditorImpl
  }

  override fun setContent(output: JupyterTextOutputDataKey) {
    // The stream type is mapped to a process output type first, so the strings are shown as that
    // kind of output.
    val outputType = JupyterTextOutputDataKey.OutputType.getProcessOutputType(output.streamType)
    setContent(output.strings, outputType)
  }
}
