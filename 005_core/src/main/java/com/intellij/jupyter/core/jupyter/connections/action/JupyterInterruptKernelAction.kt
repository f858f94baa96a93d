/*
 * Action that interrupts what a notebook is running. update shows it only while that notebook's
 * execution queue is running. actionPerformed records a usage event, then branches: under the
 * debugger it hands the same event to the platform's run-toolbar stop action, otherwise it asks
 * the interrupt service to interrupt execution of the file.
 */
package com.intellij.jupyter.core.jupyter.connections.action

import com.intellij.jupyter.core.fus.JupyterFeaturesCollector
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterDebugger
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionInterruptService
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionQueueStore
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware

open class JupyterInterruptKernelAction : AnAction(), DumbAware {

  /**
   * update runs on a background thread, so the queue lookup in isEnabled does not run on the UI
   * thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }


  override fun update(e: AnActionEvent) {
    e.presentation.setEnabledAndVisible(isEnabled(e))
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val file = e.getNotebookFile() ?: return

    JupyterFeaturesCollector.onInterruptKernel()

    if (JupyterDebugger.isUnderDebugger(project, file)) {
      ActionManager.getInstance().getAction("RunToolbarMainMultipleStopAction").actionPerformed(e)
    }
    else {
      JupyterExecutionInterruptService.getInstance(project).interruptExecution(file)
    }
  }

  /**
   * With no project or notebook file the action is hidden and disabled, as with an idle queue.
   */
  private fun isEnabled(e: AnActionEvent): Boolean {
    val project = e.project ?: return false
    val file = e.getNotebookFile() ?: return false

    val queue = JupyterExecutionQueueStore.getQueue(project, file)
    return queue.isRunning
  }
}
