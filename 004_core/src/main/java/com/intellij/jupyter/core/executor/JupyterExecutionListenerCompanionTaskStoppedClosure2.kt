/*
 * Binds a task and its executor result into a suspending callback that reports to a listener that
 * the task stopped.
 */
package com.intellij.jupyter.core.executor

import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult

internal class JupyterExecutionListenerCompanionTaskStoppedClosure2(
  private val task: JupyterExecutionTask,
  private val executorResult: JupyterTaskExecutorResult,
) : suspend (JupyterExecutionListener) -> Unit {
  override suspend fun invoke(listener: JupyterExecutionListener) {
    // Both captured values are passed as they are.
    listener.taskStopped(task, executorResult)
  }
}
