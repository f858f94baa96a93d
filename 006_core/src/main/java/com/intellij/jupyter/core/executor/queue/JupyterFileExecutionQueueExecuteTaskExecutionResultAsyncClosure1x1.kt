/*
 * Wraps one queued task as a suspend lambda that runs the task's doExecuteTask in the queue's own
 * scope, ignoring the scope passed to invoke.
 */
package com.intellij.jupyter.core.executor.queue

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import kotlinx.coroutines.CoroutineScope

internal class JupyterFileExecutionQueueExecuteTaskExecutionResultAsyncClosure1x1(
  private val taskDeferred: JupyterFileExecutionQueue.JupyterTaskDeferred,
  private val queue: JupyterFileExecutionQueue,
) : suspend CoroutineScope.() -> JupyterTaskExecutorResult? {
  override suspend fun invoke(scope: CoroutineScope): JupyterTaskExecutorResult? =
    taskDeferred.task.doExecuteTask(queue.scope)
}
