/*
 * Reloads the variables of the notebook in the event context and redraws the variables panel. The
 * reload runs as a background task, so the store refresh and the panel rebuild happen off the
 * event thread, in that order.
 */
package com.intellij.jupyter.py.variables.toolwindow.actions

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.py.environment.stores.JupyterEnvironmentStore
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.DumbAwareAction

class PythonJupyterVarsRefreshAction : DumbAwareAction(
) {
  override fun actionPerformed(e: AnActionEvent) {
    // Without a project, notebook file or panel there is nothing to refresh, so the action returns
    // early.
    val project = e.project ?: return
    val file = e.getData(PythonJupyterVarsDataKeys.NOTEBOOK_FILE) ?: return
    val panel = e.getData(PythonJupyterVarsDataKeys.PANEL) ?: return
    ProgressManager.getInstance().run(object : Task.Backgroundable(project, JupyterBundle.message("jupyter.refresh.variables.description")) {
      override fun run(indicator: ProgressIndicator) {
        JupyterEnvironmentStore.getInstance(project).refreshEnv(file)
        // Runs only after refreshEnv returns, so the rebuild reads the refreshed variables.
        panel.rebuildView()
      }
    })
  }
}
