/*
 * Runs code typed into the Jupyter console and restarts the console. On execute, runExecuteAction
 * clears the input with a marker at the document end, then the base handler calls the execute
 * override, which passes the text to launchBackground to run through the console view.
 */
package com.intellij.jupyter.py.jupyterConsole

import com.intellij.execution.console.BaseConsoleExecuteActionHandler
import com.intellij.execution.console.LanguageConsoleView
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.openapi.components.service
import com.jetbrains.python.console.PydevConsoleExecuteActionHandler

class JupyterConsoleActionHandler(
  private val jupyterConsoleView: JupyterConsoleView
) : BaseConsoleExecuteActionHandler(false) {

  /**
   * Removes this view's content before showing new content for the same notebook file, so the old
   * tab is replaced rather than duplicated.
   */
  fun restartConsoleAction(consoleView: JupyterConsoleView) {
    val jupyterConsoleService = service<JupyterConsoleService>()
    jupyterConsoleService.removeConsoleViewContent(consoleView)
    jupyterConsoleService.showConsoleViewContent(consoleView.project, consoleView.originalNotebookFile)
  }

  override fun runExecuteAction(consoleView: LanguageConsoleView) {
    val doc = jupyterConsoleView.getEditorDocument()
    // Zero-length marker at the end, greedy to the right, so text appended after it falls inside
    // the range passed to deleteString.
    val rangeMarker = doc.createRangeMarker(doc.textLength, doc.textLength)
    rangeMarker.setGreedyToLeft(false)
    rangeMarker.setGreedyToRight(true)
    PydevConsoleExecuteActionHandler.deleteString(doc, rangeMarker)
    copyToHistoryAndExecute(consoleView)
  }

  private fun copyToHistoryAndExecute(console: LanguageConsoleView) {
    // The base implementation calls the execute override below.
    super.runExecuteAction(console)
  }

  override fun execute(text: String, console: LanguageConsoleView) {
    launchBackground {
      jupyterConsoleView.executeCode(text, console.getConsoleEditor())
    }
  }
}
