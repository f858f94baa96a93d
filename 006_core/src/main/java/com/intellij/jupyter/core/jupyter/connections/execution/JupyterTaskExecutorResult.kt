package com.intellij.jupyter.core.jupyter.connections.execution

/**
 * Result returned by the executor when it finishes the task execution.
 */
sealed interface JupyterTaskExecutorResult {
  /**
   * The task was sent to kernel and finished successfully.
   */
  object FinishedSuccessfully : JupyterTaskExecutorResult

  /**
   * The task execution was aborted.
   */
  object Aborted : JupyterTaskExecutorResult

  /**
   * Task execution failed.
   *
   * @param reason The cause of the failure.
   */
  data class Failed(val reason: String) : JupyterTaskExecutorResult
}
