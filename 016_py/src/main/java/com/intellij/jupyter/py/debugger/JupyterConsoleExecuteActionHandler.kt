/*
 * Debug console execute handler that shows an unnumbered first IPython prompt and numbered prompts
 * after that. On the first ipythonInPrompt call it starts setting the prompt count on a pooled
 * thread and prints "In[]: " at once, because the count is not known yet. Every later call uses
 * the superclass numbering.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.application.ApplicationManager
import com.intellij.xdebugger.XDebugProcess
import com.jetbrains.python.console.PythonDebugLanguageConsoleView
import com.jetbrains.python.console.pydev.ConsoleCommunication
import com.jetbrains.python.debugger.PyDebugProcessWithConsole
import com.jetbrains.python.debugger.PydevDebugConsoleExecuteActionHandler

class JupyterConsoleExecuteActionHandler<T>
internal constructor(myConsoleView: PythonDebugLanguageConsoleView, processHandler: ProcessHandler, consoleCommunication: ConsoleCommunication, private val debugProcess: T) :
  PydevDebugConsoleExecuteActionHandler(myConsoleView, processHandler,
                                        consoleCommunication)
  where T : XDebugProcess, T : PyDebugProcessWithConsole {
  /**
   * Set to false after the first prompt, so the count lookup runs once per handler.
   */
  private var isFirstExecution = true
  override fun ipythonInPrompt() {
    if (isFirstExecution) {
      updateConsolePromptCount()
      super.ipythonInPrompt(UNNUMBERED_PROMPT)
      isFirstExecution = false
    }
    else {
      super.ipythonInPrompt()
    }
  }

  private fun updateConsolePromptCount() {
    ApplicationManager.getApplication().executeOnPooledThread {
      if (debugProcess is JupyterDebugProcess) {
        // Falls back to a count of 1 when a JupyterDebugProcess reports no count, and for any
        // other debug process.
        setIpythonInputPromptCount(debugProcess.consolePromptCount ?: STARTING_JUPYTER_SHELL_COUNT)
      }
      else {
        setIpythonInputPromptCount(STARTING_JUPYTER_SHELL_COUNT)
      }
    }
  }
  companion object {
    private const val UNNUMBERED_PROMPT = "In[]: "
    private const val STARTING_JUPYTER_SHELL_COUNT = 1
  }
}
