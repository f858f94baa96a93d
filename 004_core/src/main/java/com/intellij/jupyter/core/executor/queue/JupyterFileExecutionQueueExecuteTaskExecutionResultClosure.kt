package com.intellij.jupyter.core.executor.queue

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

// Block run inside a supervisorScope: starts the task as a child job and waits for its result.
internal class JupyterFileExecutionQueueExecuteTaskExecutionResultClosure(
  private val taskDeferred: JupyterFileExecutionQueue.JupyterTaskDeferred,
  private val receiver: JupyterFileExecutionQueue,
) : suspend (CoroutineScope) -> JupyterTaskExecutorResult? {
  override suspend fun invoke(supervisorScope: CoroutineScope): JupyterTaskExecutorResult? {
    val executionTaskJob: Deferred<JupyterTaskExecutorResult?> = supervisorScope.async {
      // Runs in the queue's own scope, not the supervisor scope that owns the async job.
      taskDeferred.task.doExecuteTask(receiver.scope)
    }
    // Stored before awaiting so the running job can be cancelled through the task deferred while
    // this call is suspended.
    taskDeferred.taskJob = executionTaskJob
    return executionTaskJob.await()
  }
}
