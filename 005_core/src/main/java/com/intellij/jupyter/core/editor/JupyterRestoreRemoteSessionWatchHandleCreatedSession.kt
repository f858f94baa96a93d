/*
 * Sends an execution-finished event for the notebook and then queues a silent kernel status check.
 * The queue is started right away, and a job is launched that shares the check's result. When the
 * check reports an idle kernel, the job is cancelled, a reconnected-idle notification is shown,
 * and the session goes to handleIdle.
 */
package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterFileExecutionQueue
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun JupyterRestoreRemoteSessionWatch.watchCreatedSession(
  scope: CoroutineScope,
  project: Project,
  notebookVirtualFile: BackedNotebookVirtualFile,
  queue: JupyterFileExecutionQueue,
  session: JupyterNotebookSession,
) {
  project.messageBus.syncPublisher(JupyterCellExecutionListener.TOPIC).executionFinished(notebookVirtualFile)

  // The status task's callback completes this deferred with whether the kernel is idle, and both
  // the launched job and the await below read it.
  val kernelStatusDeferred = CompletableDeferred<Boolean>()
  val statusTask = JupyterRestoreRemoteSessionWatch.createSilentStatusCheckTask(project, notebookVirtualFile) { isIdle ->
    kernelStatusDeferred.complete(isIdle)
  }
  queue.submitTask(statusTask)
  queue.startExecution()

  kernelBusyJob = scope.launch(block = JupyterRestoreRemoteSessionWatchHandleCreatedSessionClosure1x1(kernelStatusDeferred, notebookVirtualFile, this@watchCreatedSession, session))

  val isIdle = kernelStatusDeferred.await()
  // If the kernel is busy, kernelBusyJob is left running.
  if (!isIdle) return
  kernelBusyJob?.cancel()

  val notebookPath = notebookVirtualFile.file.path
  JupyterNotification.showReconnectedKernelIdle(notebookPath)
  handleIdle(session)
}
