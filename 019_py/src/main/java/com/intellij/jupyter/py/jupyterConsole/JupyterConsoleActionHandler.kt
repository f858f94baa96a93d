/*
 * Runs input typed into a Jupyter console and restarts the console. For a run, runExecuteAction
 * first hands an empty marker at the document end to the Pydev deleteString helper. It then calls
 * the base handler, which copies the input to history and calls execute, and execute forwards the
 * text to the JupyterConsoleView. A restart goes through the application-level
 * JupyterConsoleService: it removes the view's content, then shows content again for the same
 * project and notebook file.
 */
package com.intellij.jupyter.py.jupyterConsole

import com.intellij.execution.console.BaseConsoleExecuteActionHandler
import com.intellij.execution.console.LanguageConsoleView
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.jetbrains.python.console.PydevConsoleExecuteActionHandler

class JupyterConsoleActionHandler(
  private val jupyterConsoleView: JupyterConsoleView,
) : BaseConsoleExecuteActionHandler(/* preserveMarkup = */ false) {
  fun restartConsoleAction(consoleView: JupyterConsoleView) {
    val service = ApplicationManager.getApplication().service<JupyterConsoleService>()
    service.removeConsoleViewContent(consoleView)
    service.showConsoleViewContent(consoleView.project, consoleView.realNotebookVirtualFile)
  }

  override fun runExecuteAction(consoleView: LanguageConsoleView) {
    val doc = jupyterConsoleView.editorDocument
    // The marker starts empty at textLength and is greedy only to the right, so text appended at
    // the end falls inside it.
    doc.createRangeMarker(doc.textLength, doc.textLength).let {
      it.isGreedyToLeft = false; it.isGreedyToRight = true
      PydevConsoleExecuteActionHandler.deleteString(doc, it)
    }
    copyToHistoryAndExecute(consoleView)
  }

  private fun copyToHistoryAndExecute(console: LanguageConsoleView) =
    super.runExecuteAction(console)

  /**
   * The base runExecuteAction calls this with the input text; the console editor is passed along
   * with it.
   */
  override fun execute(text: String, console: LanguageConsoleView) {
    jupyterConsoleView.executeCode(text, console.consoleEditor)
  }
}
