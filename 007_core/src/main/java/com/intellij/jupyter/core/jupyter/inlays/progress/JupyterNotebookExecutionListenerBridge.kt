/*
 * Forwards runtime events for notebook cell tasks to the inlay progress status manager of the
 * task's notebook, so that cell progress indicators follow submission, start and stop. Each
 * callback returns early for tasks that are not JupyterCellTask and reads the notebook file on the
 * calling thread. It then hops to the EDT with launchEdt, resolves the project, and casts the
 * looked-up manager to its Impl type to reach the per-cell methods.
 */
package com.intellij.jupyter.core.jupyter.inlays.progress

import com.intellij.jupyter.core.executor.JupyterCellTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeListener
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt

internal class JupyterNotebookExecutionListenerBridge : JupyterRuntimeListener {

  override fun taskSubmitted(task: JupyterExecutionTask) {
    if (task !is JupyterCellTask) return
    val notebookFile = task.notebookVirtualFile

    launchEdt {
      // A null project drops the update silently, with no retry.
      val project = task.project ?: return@launchEdt
      val runtimeManager = JupyterInlayProgressStatusManager.getInstance(project, notebookFile) as JupyterInlayProgressStatusManagerImpl

      runtimeManager.cellSubmitted(task.cellPointer)
    }
  }

  override fun taskStarted(task: JupyterExecutionTask) {
    if (task !is JupyterCellTask) return
    val notebookFile = task.notebookVirtualFile

    launchEdt {
      val project = task.project ?: return@launchEdt
      val runtimeManager = JupyterInlayProgressStatusManager.getInstance(project, notebookFile) as JupyterInlayProgressStatusManagerImpl

      runtimeManager.executionStarted(task.cellPointer)
    }
  }

  override fun taskStopped(task: JupyterExecutionTask, executorResult: JupyterTaskExecutorResult) {
    if (task !is JupyterCellTask) return

    // The status is computed before the EDT hop. The when has no else, so every result type must
    // map to a status here.
    val status = when (executorResult) {
      is JupyterTaskExecutorResult.Failed -> JupyterExecutionStatus.ERROR
      is JupyterTaskExecutorResult.FinishedSuccessfully -> JupyterExecutionStatus.OK
      JupyterTaskExecutorResult.Aborted -> JupyterExecutionStatus.ABORTED
    }

    val notebookFile = task.notebookVirtualFile

    launchEdt {
      val project = task.project ?: return@launchEdt
      val runtimeManager = JupyterInlayProgressStatusManager.getInstance(project, notebookFile) as JupyterInlayProgressStatusManagerImpl

      runtimeManager.executionStopped(task.cellPointer, status)
    }
  }
}
