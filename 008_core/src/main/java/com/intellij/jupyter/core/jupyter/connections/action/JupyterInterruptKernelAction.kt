/*
 * Action that interrupts execution in the event's notebook, and is shown only while that
 * notebook's execution queue is running. update decides visibility through the queue manager.
 * actionPerformed records a usage event, then hands the notebook file to the interrupt service.
 */
package com.intellij.jupyter.core.jupyter.connections.action

import com.intellij.jupyter.core.fus.JupyterFeaturesCollector
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionInterruptService
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionQueueManager
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware

open class JupyterInterruptKernelAction : AnAction(), DumbAware {
  /**
   * Update runs on a background thread; isEnabled only reads the project and event.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    // Hidden, not just disabled, when there is no project, no notebook file, or nothing running.
    e.presentation.isEnabledAndVisible = isEnabled(e)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val notebookVirtualFile = e.notebookFile ?: return
    // The usage event is recorded before the interrupt request, whatever its outcome.
    JupyterFeaturesCollector.onInterruptKernel()
    JupyterExecutionInterruptService.getInstance(project).interruptExecution(notebookVirtualFile)
  }

  private fun isEnabled(e: AnActionEvent): Boolean {
    val project = e.project ?: return false
    val notebookVirtualFile = e.notebookFile ?: return false
    return JupyterExecutionQueueManager.getInstance(project).isRunning(notebookVirtualFile)
  }
}
