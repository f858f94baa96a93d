/*
 * Extension helpers that wrap code in kernel tasks, submit them to this queue and await the
 * outcome. The text path runs through submitCodeAndWaitOutputText, then submitCodeAndWaitOutput,
 * then submitAndWaitSuccessOutput, which turns the awaited JupyterTaskExecutorResult into a Kotlin
 * Result carrying the task's outputs.
 */
package com.intellij.jupyter.core.executor

import com.intellij.jupyter.core.executor.exception.JupyterCellAbortException
import com.intellij.jupyter.core.executor.exception.JupyterTaskExecutionFailedException
import com.intellij.jupyter.core.executor.kernel.JupyterKernelSilentTask
import com.intellij.jupyter.core.executor.queue.JupyterFileExecutionQueue
import com.intellij.jupyter.core.executor.kernel.JupyterKernelTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskPriority
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputs
import com.intellij.jupyter.core.jupyter.nbformat.lastTextOutput
import com.intellij.jupyter.core.kernel.executor.JupyterExecutionOutputCollector
import kotlinx.coroutines.TimeoutCancellationException
import kotlin.collections.listOf
import kotlin.time.Duration

suspend fun JupyterFileExecutionQueue.submitCodeAndWaitOutputText(codeToExec: String, priority: JupyterTaskPriority, timeout: Duration? = null): Result<String> {
  val result = submitCodeAndWaitOutput(codeToExec, priority, timeout)
  return if (result.isSuccess) {
    // Returns an empty string when there are no outputs or when lastTextOutput yields null.
    Result.success(result.getOrNull()?.lastTextOutput() ?: "")
  }
  else {
    // A non-success Result always holds an exception, so the non-null assertion cannot fail here.
    Result.failure(result.exceptionOrNull()!!)
  }
}

/**
 * Does not await completion, so no output or failure reaches the caller.
 */
suspend fun JupyterFileExecutionQueue.submitSilentTask(codeToExec: String, priority: JupyterTaskPriority, timeout: Duration? = null) {
  val task = JupyterKernelSilentTask(codeToExec, file, project, timeout = timeout, priority = priority)
  submitTask(task)
}

suspend fun JupyterFileExecutionQueue.submitCodeAndWaitOutput(codeToExec: String, priority: JupyterTaskPriority, timeout: Duration? = null): Result<JupyterOutputs?> {
  val task = JupyterKernelSilentTask(codeToExec, file, project, timeout = timeout, priority = priority)
  return submitAndWaitSuccessOutput(task)
}


suspend fun JupyterFileExecutionQueue.submitAndWaitSuccessOutput(task: JupyterKernelSilentTask): Result<JupyterOutputs?> {
  // Looks up the queue registered for this project and file; when none exists, it reports the task
  // as aborted instead of submitting it.
  val executor = JupyterFileExecutionQueue.getInstance(project, file) ?: return Result.failure(JupyterCellAbortException())
  val taskResult = executor.submitTask(task)
  return try {
    // On success, returns the output the task accumulated, which may be null.
    when (val result = taskResult.await()) {
      is JupyterTaskExecutorResult.FinishedSuccessfully -> Result.success(task.output)
      is JupyterTaskExecutorResult.Aborted -> Result.failure(JupyterCellAbortException())
      is JupyterTaskExecutorResult.Failed -> Result.failure(JupyterTaskExecutionFailedException(result.reason))
    }
  }
  catch (te: TimeoutCancellationException) {
    // A timeout while awaiting becomes a failed Result instead of being rethrown; other exceptions
    // propagate.
    Result.failure(te)
  }
}

/**
 * Returns the raw executor result instead of wrapping it in a Result.
 */
suspend fun JupyterFileExecutionQueue.submitAndWait(codeToExec: String, options: JupyterKernelTask.Options): JupyterTaskExecutorResult {
  val callback = JupyterExecutionOutputCollector()
  val task = JupyterKernelTask(codeToExec, options, listOf(callback), file, project)
  return submitTask(task).await()
}
