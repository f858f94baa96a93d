/*
 * Results an executor returns: a failure with a localized reason, or success carrying child tasks.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import org.jetbrains.annotations.Nls

/**
 * Represents the result of execution of task by [JupyterTaskExecutor].
 */
sealed interface JupyterTaskExecutorResult {
  data class Failed(val reason: @Nls String) : JupyterTaskExecutorResult

  data class FinishedSuccessfully(val childTasks: List<JupyterExecutionTask>) : JupyterTaskExecutorResult {
    /**
     * Lets callers list child tasks directly; with none, the list is empty.
     */
    constructor(vararg childTasks: JupyterExecutionTask) : this(childTasks.toList())
  }
}
