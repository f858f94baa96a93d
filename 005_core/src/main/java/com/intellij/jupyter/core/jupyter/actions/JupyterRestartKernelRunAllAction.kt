/*
 * Runs all notebook cells, restarting the kernel first only when checkKernelAvailable reports a
 * kernel as available.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.actions.run.NotebookRunAllAction
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.openapi.actionSystem.AnActionEvent

class JupyterRestartKernelRunAllAction : JupyterEditorActionBase() {
  override fun actionPerformed(e: AnActionEvent) {
    e.checkKernelAvailable { available ->
      if (!available) {
        // With no kernel available the restart is skipped and all cells run directly from the data
        // context.
        doRunAll(e.dataContext)
        return@checkKernelAvailable
      }

      val jupyterEditor = e.dataContext.getJupyterEditor() ?: return@checkKernelAvailable
      jupyterEditor.restartKernelAndLaunchAction(makeActionLaunchData(NotebookRunAllAction::class, e))
    }
  }
}
