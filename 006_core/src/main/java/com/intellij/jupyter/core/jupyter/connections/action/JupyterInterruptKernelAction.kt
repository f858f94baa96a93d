/*
 * Action that interrupts the kernel of the event's notebook. It is enabled and visible only while
 * the execution manager reports the kernel as working. When performed, it records a usage event,
 * then either delegates to the run toolbar's stop action if the notebook is under the debugger, or
 * launches the interrupt in a background closure.
 */
package com.intellij.jupyter.core.jupyter.connections.action

import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.fus.JupyterFeaturesCollector
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterDebugger
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware

internal open class JupyterInterruptKernelAction : AnAction(), DumbAware {
  override fun getActionUpdateThread(): ActionUpdateThread {
    // update runs on a background thread, so the isKernelWorking query stays off the UI thread.
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = isEnabled(e)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val notebookVirtualFile = e.getNotebookFile() ?: return

    // Logged before the debugger branch, so both paths are counted.
    JupyterFeaturesCollector.onInterruptKernel()

    val isUnderDebugger = JupyterDebugger.isUnderDebugger(project, notebookVirtualFile)
    // While debugging, the stop action gets the same event and the kernel interrupt closure is not
    // launched.
    if (isUnderDebugger) {
      val stopAction = ActionManager.getInstance().getAction("RunToolbarMainMultipleStopAction")
      stopAction.actionPerformed(e)
      return
    }

    launchBackground(JupyterInterruptKernelActionActionPerformedClosure(project, notebookVirtualFile))
  }

  private fun isEnabled(e: AnActionEvent): Boolean {
    val project = e.project ?: return false
    val notebookVirtualFile = e.getNotebookFile() ?: return false
    // A missing project or notebook file disables and hides the action.
    return JupyterExecutionManager.getInstance(project, notebookVirtualFile).isKernelWorking()
  }
}
