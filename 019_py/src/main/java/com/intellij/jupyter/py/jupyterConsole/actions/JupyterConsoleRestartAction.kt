/*
 * Toolbar action that restarts a Jupyter console, with the restart icon and localised text. It
 * holds the view it was built for and delegates the work to that view's action handler.
 */
package com.intellij.jupyter.py.jupyterConsole.actions

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.py.jupyterConsole.JupyterConsoleView
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

internal class JupyterConsoleRestartAction(private val consoleView: JupyterConsoleView):
  AnAction(JupyterBundle.message("action.restart.JupyterConsole.text"),
           JupyterBundle.message("action.restart.JupyterConsole.description"),
           AllIcons.Actions.Restart) {
  override fun actionPerformed(e: AnActionEvent) {
    // The view is passed back in, so the handler restarts exactly the console this action belongs
    // to.
    consoleView.myJupyterConsoleActionHandler.restartConsoleAction(consoleView)
  }
}
