/*
 * Watches kernel status messages to tell whether the kernel still responds. On an IDLE status it
 * announces on the project message bus that execution finished for the notebook file, passes true
 * to onResult and finalizes the callback. On an ERROR status it passes false and finalizes without
 * publishing. Any other state is ignored, so the callback keeps waiting.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.callbacks

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage
import com.intellij.openapi.project.Project

// Callback for checking if the kernel is still alive and running.
class KernelStatusCheckTaskCallback(private val project: Project,
                                    private val notebookVirtualFile: BackedNotebookVirtualFile,
                                    private val onResult: (Boolean) -> Unit) : JupyterExecutionCallbackAdapter() {

  override fun onStatus(message: JupyterStatusMessage) {
    if (message.executionState == JupyterExecutionState.IDLE) {
      // syncPublisher delivers to listeners synchronously, so they see the finished execution
      // before onResult runs.
      project.messageBus.syncPublisher(JupyterCellExecutionListener.TOPIC).executionFinished(notebookVirtualFile)
      onResult(true)
      // In both branches finalizeCallback follows onResult, so the result is delivered first.
      finalizeCallback()
    }
    else if (message.executionState == JupyterExecutionState.ERROR) {
      onResult(false)
      finalizeCallback()
    }
  }

}
