/*
 * A toolbar action that restarts the given Jupyter console by passing the console view itself to
 * the view's own action handler.
 */
package com.intellij.jupyter.py.jupyterConsole.actions

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.py.jupyterConsole.JupyterConsoleView
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

class JupyterConsoleRestartAction(
  private val consoleView: JupyterConsoleView) :
  DumbAwareAction(JupyterBundle.message("action.restart.JupyterConsole.text"), null, AllIcons.Actions.Restart) {
  override fun actionPerformed(e: AnActionEvent) {
    consoleView.myJupyterConsoleActionHandler.restartConsoleAction(consoleView)
  }
}
