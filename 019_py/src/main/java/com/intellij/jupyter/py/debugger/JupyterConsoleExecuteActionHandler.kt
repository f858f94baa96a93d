package com.intellij.jupyter.py.debugger

import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.application.ApplicationManager
import com.jetbrains.python.console.PythonDebugLanguageConsoleView
import com.jetbrains.python.console.pydev.ConsoleCommunication
import com.jetbrains.python.debugger.PyDebugProcess
import com.jetbrains.python.debugger.PydevDebugConsoleExecuteActionHandler

/**
 * Manages execution of code in a Jupyter console during debugging.
 *
 * On the first prompt an unnumbered prompt is shown, and the input prompt count is then
 * taken from the debug process in the background.
 */
class JupyterConsoleExecuteActionHandler(
  myConsoleView: PythonDebugLanguageConsoleView,
  processHandler: ProcessHandler,
  consoleCommunication: ConsoleCommunication,
  private val debugProcess: PyDebugProcess,
) : PydevDebugConsoleExecuteActionHandler(myConsoleView, processHandler, consoleCommunication) {

  /**
   * Cleared after the first prompt, so the count is fetched only once per handler.
   */
  private var isFirst = true


  override fun ipythonInPrompt() {
    if (isFirst) {
      // The count is fetched on a pooled thread, so this call returns before the count is set; the
      // first prompt therefore cannot show a number and uses the unnumbered form.
      updateConsolePromptCount()
      super.ipythonInPrompt(UNNUMBERED_PROMPT)
      isFirst = false
    }
    else {
      super.ipythonInPrompt()
    }
  }

  private fun updateConsolePromptCount() {
    ApplicationManager.getApplication().executeOnPooledThread {
      if (debugProcess is JupyterDebugProcess) {
        val count = debugProcess.getConsolePromptCount()
        // A null count from the debug process falls back to 1.
        setIpythonInputPromptCount(count ?: STARTING_JUPYTER_SHELL_COUNT)
      }
      else {
        // Debug processes other than JupyterDebugProcess always start counting from 1.
        setIpythonInputPromptCount(STARTING_JUPYTER_SHELL_COUNT)
      }
    }
  }

  companion object {
    private const val UNNUMBERED_PROMPT = "In[]: "
    private const val STARTING_JUPYTER_SHELL_COUNT = 1
  }
}
