/*
 * Extension functions that wrap source code in kernel tasks bound to the manager's file and
 * project, then submit them. The text and output variants chain down to
 * submitAndWaitSuccessOutput, which awaits the task and turns its executor result into a Kotlin
 * Result carrying the task's collected outputs. submitSilentTask submits without awaiting, and
 * submitAndWait returns the raw executor result.
 */
package com.intellij.jupyter.core.executor

import com.intellij.jupyter.core.executor.exception.JupyterCellAbortException
import com.intellij.jupyter.core.executor.exception.JupyterTaskExecutionFailedException
import com.intellij.jupyter.core.executor.kernel.JupyterKernelSilentTask
import com.intellij.jupyter.core.executor.kernel.JupyterKernelTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskPriority
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputs
import com.intellij.jupyter.core.jupyter.nbformat.lastTextOutput
import com.intellij.jupyter.core.kernel.executor.JupyterExecutionOutputCollector
import kotlinx.coroutines.TimeoutCancellationException
import kotlin.time.Duration

suspend fun JupyterExecutionManager.submitCodeAndWaitOutputText(
  codeToExec: String,
  priority: JupyterTaskPriority,
  timeout: Duration? = null,
): Result<String> {
  // Failures pass through unchanged; a success with no text output becomes an empty string.
  return submitCodeAndWaitOutput(codeToExec, priority, timeout)
    .map { it.lastTextOutput() ?: "" }
}

suspend fun JupyterExecutionManager.submitSilentTask(
  codeToExec: String,
  priority: JupyterTaskPriority,
  timeout: Duration? = null,
) {
  val task = JupyterKernelSilentTask(
    source = codeToExec,
    notebookVirtualFile = file,
    project = project,
    timeout = timeout,
    priority = priority,
  )
  // The returned result is not awaited, so completion and failures are not observed here.
  submitTask(task)
}

suspend fun JupyterExecutionManager.submitCodeAndWaitOutput(
  codeToExec: String,
  priority: JupyterTaskPriority,
  timeout: Duration? = null,
): Result<JupyterOutputs> {
  val task = JupyterKernelSilentTask(
    source = codeToExec,
    notebookVirtualFile = file,
    project = project,
    timeout = timeout,
    priority = priority,
  )
  return this.submitAndWaitSuccessOutput(task)
}

suspend fun JupyterExecutionManager.submitAndWaitSuccessOutput(task: JupyterKernelSilentTask): Result<JupyterOutputs> {
  // Submission goes through the instance looked up for this manager's project and file.
  val queue = JupyterExecutionManager.getInstance(this.project, this.file)
  val taskResult = queue.submitTask(task)
  // A timeout while waiting is reported as a failed result instead of being rethrown
  val result = try {
    taskResult.await()
  } catch (e: TimeoutCancellationException) {
    return Result.failure(e)
  }

  // Outputs come from the task itself, which collected them while it ran; each executor outcome
  // maps to exactly one Result.
  return when (result) {
    is JupyterTaskExecutorResult.FinishedSuccessfully -> Result.success(task.output)
    is JupyterTaskExecutorResult.Failed -> Result.failure(JupyterTaskExecutionFailedException(result.reason))
    is JupyterTaskExecutorResult.Aborted -> Result.failure(JupyterCellAbortException())
  }
}

suspend fun JupyterExecutionManager.submitAndWait(
  codeToExec: String,
  options: JupyterKernelTask.Options,
): JupyterTaskExecutorResult {
  val callback = JupyterExecutionOutputCollector()
  // The collector is the task's only callback, yet its output is not returned.
  val task = JupyterKernelTask(codeToExec, options, listOf(callback), file, project)
  // Unlike submitAndWaitSuccessOutput, a timeout during await is not caught here and propagates.
  return submitTask(task).await()
}
