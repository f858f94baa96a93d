package com.intellij.jupyter.core.jupyter.connections.execution

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Runs the task inside the supervisor scope, registers the running job on [taskDeferred] and waits for its result.
 */
internal class JupyterFileExecutionQueueExecuteTaskExecutionResultClosure(
  private val taskDeferred: JupyterFileExecutionQueue.JupyterTaskDeferred
) : suspend (CoroutineScope) -> JupyterTaskExecutorResult? {
  override suspend fun invoke(supervisorScope: CoroutineScope): JupyterTaskExecutorResult? {
    // Starting the job in the supervisor scope means its failure is rethrown here by await without
    // cancelling sibling tasks in that scope.
    val executionJob = supervisorScope.async {
      taskDeferred.task.doExecuteTask()
    }
    // The job is stored before awaiting so that whoever holds taskDeferred can cancel the running
    // execution while this call is suspended.
    taskDeferred.taskJob = executionJob
    return executionJob.await()
  }
}
