/*
 * Shows or hides the Jupyter console attached to the variables view. The update step enables the
 * action only when a console view is in context, and labels it hide or show to match the console's
 * current visibility. Performing the action flips that visibility.
 */
package com.intellij.jupyter.py.variables.toolwindow.actions

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.py.jupyterConsole.JupyterConsoleView
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class PythonJupyterVarsToggleConsoleAction : DumbAwareAction() {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    val cv: JupyterConsoleView? = e.getData(PythonJupyterVarsDataKeys.CONSOLE_VIEW)
    e.presentation.setEnabledAndVisible(cv != null)
    // Comparing with true treats a missing console as hidden, which selects the show title.
    e.presentation.setText(
      if (cv?.isConsoleVisible == true) JupyterBundle.message("jupyter.toggle.console.hide.title")
      else JupyterBundle.message("jupyter.toggle.console.show.title")
    )
  }

  override fun actionPerformed(e: AnActionEvent) {
    val cv = e.getData(PythonJupyterVarsDataKeys.CONSOLE_VIEW) ?: return
    // Reads the current state at click time, so a stale label cannot make it set the wrong
    // visibility.
    cv.setConsoleVisibility(!cv.isConsoleVisible)
  }
}
