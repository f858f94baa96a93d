/*
 * Shows a Jupyter error output as stderr text in a console: createComponent builds the component
 * and fills it, and setErrorContent refreshes it from a new data key.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.error

import com.intellij.execution.process.ProcessOutputType
import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterErrorOutputDataKey
import com.intellij.jupyter.core.jupyter.editor.outputs.text.TextOutputComponent
import com.intellij.openapi.editor.impl.EditorImpl

class ErrorTextOutputComponent private constructor(
  editor: EditorImpl,
) : TextOutputComponent<JupyterErrorOutputConsoleView>(
  editor, { JupyterErrorOutputConsoleView.create(editor) },
) {

  fun setErrorContent(outputDataKey: JupyterErrorOutputDataKey) {
    currentDataKey = outputDataKey
    // Exception fields are set first because initializeMessageFilters reads them, and filters are
    // rebuilt before the new lines are passed to setContent.
    applyToConsole {
      it.exceptionType = outputDataKey.exceptionType
      it.exceptionValue = outputDataKey.exceptionValue
      it.initializeMessageFilters(editor)
    }
    setContent(ErrorOutputContentProvider.getContent(outputDataKey), ProcessOutputType.STDERR)
  }

  companion object {

    fun createComponent(
      editor: EditorImpl,
      outputDataKey: JupyterErrorOutputDataKey,
    ): ErrorTextOutputComponent = ErrorTextOutputComponent(editor).apply {
      setErrorContent(outputDataKey)
    }
  }
}
