package com.intellij.jupyter.core.jupyter.connections.execution

/**
 * Outcome of running a task: failed with a reason, aborted, or finished.
 */
sealed interface JupyterTaskExecutorResult {
  data class Failed(val reason: String) : JupyterTaskExecutorResult

  object Aborted : JupyterTaskExecutorResult {
    override fun toString(): String = "Aborted"
  }

  object FinishedSuccessfully : JupyterTaskExecutorResult {
    override fun toString(): String = "FinishedSuccessfully"
  }
}
