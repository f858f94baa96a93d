/*
 * Interrupts a running notebook kernel from an action. update enables the action only while the
 * execution queue reports the event's backed notebook file as running. actionPerformed resolves
 * the same file, records a usage event, then asks the interrupt service to stop its execution.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.fus.JupyterFeaturesCollector
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionInterruptService
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionQueueManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware

class JupyterInterruptKernelAction : AnAction(), DumbAware {
  override fun getActionUpdateThread(): ActionUpdateThread {
    // update runs on a background thread, so the service lookups in isEnabled happen off the UI
    // thread.
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = isEnabled(e)
    // In the project view popup a disabled action is hidden; elsewhere it stays visible and is
    // only greyed out.
    if (e.place == ActionPlaces.PROJECT_VIEW_POPUP) e.presentation.isVisible = e.presentation.isEnabled
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val notebookVirtualFile = getNotebookVirtualFile(e) ?: return
    // Usage is recorded only after both project and file resolve, so aborted invocations are not
    // counted.
    JupyterFeaturesCollector.onInterruptKernel()
    JupyterExecutionInterruptService.getInstance(project).interruptExecution(notebookVirtualFile)
  }

  private fun isEnabled(e: AnActionEvent): Boolean {
    val project = e.project ?: return false
    val notebookVirtualFile = getNotebookVirtualFile(e) ?: return false
    return JupyterExecutionQueueManager.getInstance(project).isRunning(notebookVirtualFile)
  }

  private fun getNotebookVirtualFile(e: AnActionEvent): BackedNotebookVirtualFile? {
    val virtualFile = e.getVirtualFile() ?: return null

    // Null here, for files takeIfBacked rejects, makes isEnabled return false and actionPerformed
    // return early.
    return BackedNotebookVirtualFile.takeIfBacked(virtualFile)
  }
}
