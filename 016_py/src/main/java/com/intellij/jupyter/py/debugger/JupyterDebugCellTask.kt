/*
 * Runs one notebook cell under an active debug session by sending three kernel commands in order,
 * each in the given coroutine scope: a silent command that enables tracing, the cell's text as a
 * normal cell task, and a silent command that disables tracing. Before any command is sent, the
 * cell and its pointer are stored on the debug process as the latest executed cell. On both exit
 * paths the session manager is told the in-session debug finished, the process is stopped if still
 * connected, and executeAfterCell is called. The returned result is the cell's own, or the
 * enable-tracing result when that step does not succeed.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.cell.JupyterCellTask
import com.intellij.jupyter.core.executor.kernel.JupyterKernelCellTask
import com.intellij.jupyter.core.executor.kernel.JupyterKernelSilentTask
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.extensions.JupyterPsiCellExt
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugSessionManager
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterSessionPath
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugSession
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

internal class JupyterDebugCellTask(
  project: Project,
  notebookVirtualFile: BackedNotebookVirtualFile,
  val jupyterCell: JupyterPsiCell,
  val debugSession: XDebugSession,
  override val cellPointer: NotebookIntervalPointer,
) : JupyterExecutionTask(notebookVirtualFile, project), JupyterCellTask {
  override suspend fun doExecuteTask(scope: CoroutineScope): JupyterTaskExecutorResult {
    // The project is nullable here, and every kernel task below needs it, so without one the task
    // aborts.
    val currentProject = this.project ?: return JupyterTaskExecutorResult.Aborted

    // Only a JupyterDebugProcess provides the tracing commands and the cleanup calls used below;
    // any other debug process type aborts.
    val jupyterDebugProcess = debugSession.debugProcess as? JupyterDebugProcess
                              ?: return JupyterTaskExecutorResult.Aborted

    // This is set before any kernel command, so it stays set even if the task aborts or tracing
    // fails below.
    jupyterDebugProcess.latestExecutedCell = Pair(jupyterCell, cellPointer)

    val notebookVirtualFile = with(JupyterPsiCellExt) { jupyterCell.getJupyterBackedVirtualFile() } ?: return JupyterTaskExecutorResult.Aborted
    // Both finish notifications below use this same path.
    val sessionPath = JupyterSessionPath(notebookVirtualFile)
    val enableTracingTask = JupyterKernelSilentTask(JupyterDebugProcess.enableTracingCommand(), notebookVirtualFile, currentProject)
    val enableTracingTaskResult = enableTracingTask.doExecuteTask(scope)
    // If tracing cannot be enabled, the cell code is never sent: the session is finished as below
    // and the tracing task's own result is returned instead.
    if (enableTracingTaskResult !is JupyterTaskExecutorResult.FinishedSuccessfully) {
      JupyterDebugSessionManager.getInstance(currentProject).debugInSessionFinished(sessionPath)
      if (jupyterDebugProcess.isConnected()) {
        jupyterDebugProcess.stop()
      }
      jupyterDebugProcess.executeAfterCell()
      return enableTracingTaskResult
    }

    val cellText = JupyterDebugCellIdManager.extractCellTextAndRemoveFirstEmptyLine(jupyterCell)
    val codeTask = JupyterKernelCellTask(cellPointer, notebookVirtualFile, currentProject, cellText)
    // This result is what the task returns, whatever happens when tracing is disabled afterwards.
    val codeTaskResult = codeTask.doExecuteTask(scope)

    // Tracing is disabled only while the debug process is still connected.
    if (jupyterDebugProcess.isConnected()) {
      val disableTracingTask = JupyterKernelSilentTask(JupyterDebugProcess.disableTracingCommand(), notebookVirtualFile, currentProject)
      val disableTracingTaskResult = disableTracingTask.doExecuteTask(scope)
      // Any status other than success logs a warning, and a Failed status logs a second warning
      // with its reason; neither changes the returned result.
      if (disableTracingTaskResult !is JupyterTaskExecutorResult.FinishedSuccessfully) {
        Logger.getInstance(JupyterDebugCellTask::class.java)
          .warn("Not FinishedSuccessfully status for disableTracingTask in JupyterDebugCellTask for cell $cellText")
      }
      if (disableTracingTaskResult is JupyterTaskExecutorResult.Failed) {
        Logger.getInstance(JupyterDebugCellTask::class.java)
          .warn("Failed status disableTracingTask in JupyterDebugCellTask with the reason: ${disableTracingTaskResult.reason}")
      }
    }
    // This cleanup order matches the enable-tracing failure branch: notify the manager, stop the
    // process if still connected, then call executeAfterCell.
    JupyterDebugSessionManager.getInstance(currentProject).debugInSessionFinished(sessionPath)
    if (jupyterDebugProcess.isConnected()) {
      jupyterDebugProcess.stop()
    }
    jupyterDebugProcess.executeAfterCell()

    return codeTaskResult
  }
}
