package com.intellij.jupyter.core.executor

import com.intellij.jupyter.core.executor.task.JupyterExecutionTask

import kotlinx.coroutines.CoroutineScope

// True only if every registered listener agrees that the task may start.
internal class JupyterExecutionListenerCompanionTaskWillBeStartedVetoableClosure2(
  private val task: JupyterExecutionTask,
) : suspend (CoroutineScope) -> Boolean {
  override suspend fun invoke(scope: CoroutineScope): Boolean {
    // all stops at the first listener returning false, so later listeners are never asked; with no
    // listeners the result is true.
    return JupyterExecutionListener.listeners.all { listener -> listener.taskWillBeStarted(task) }
  }
}
