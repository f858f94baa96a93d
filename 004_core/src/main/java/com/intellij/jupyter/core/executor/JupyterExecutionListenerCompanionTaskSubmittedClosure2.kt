/*
 * Binds one execution task into a suspending callback that reports the task's submission to a
 * listener.
 */
package com.intellij.jupyter.core.executor

import com.intellij.jupyter.core.executor.task.JupyterExecutionTask

internal class JupyterExecutionListenerCompanionTaskSubmittedClosure2(
  private val task: JupyterExecutionTask,
) : suspend (JupyterExecutionListener) -> Unit {
  override suspend fun invoke(listener: JupyterExecutionListener) {
    listener.taskSubmitted(task)
  }
}
