/*
 * After checkKernelAvailable answers through its callback, this either restarts the kernel and
 * then replays NotebookRunAllAction, or runs all cells through doRunAll without restarting.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.actions.run.NotebookRunAllAction
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.openapi.actionSystem.AnActionEvent

class JupyterRestartKernelRunAllAction : JupyterEditorActionBase() {

  override fun actionPerformed(e: AnActionEvent) {
    e.checkKernelAvailable { shouldRun ->
      if (shouldRun) {
        val context = e.dataContext
        // When there is no Jupyter editor, the callback returns early and nothing runs.
        val editor = getJupyterEditor(context) ?: return@checkKernelAvailable
        editor.restartKernelAndLaunchAction(makeActionLaunchData(NotebookRunAllAction::class, e))
      }
      else {
        doRunAll(e)
      }
    }
  }
}
