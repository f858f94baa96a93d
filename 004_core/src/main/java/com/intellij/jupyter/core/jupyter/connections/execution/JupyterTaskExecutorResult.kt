package com.intellij.jupyter.core.jupyter.connections.execution

/**
 * Outcome of running a task: failed with a reason, aborted, or finished.
 */
sealed interface JupyterTaskExecutorResult {
  data class Failed(val reason: String) : JupyterTaskExecutorResult

  object Aborted : JupyterTaskExecutorResult {
    override fun toString(): String = "Aborted"
  }

  open class FinishedSuccessfully(vararg childTasks: JupyterExecutionTask) : JupyterTaskExecutorResult {
    /** Tasks to run next in place of this one, such as the code a data-input cell generates. */
    val childTasks: List<JupyterExecutionTask> = childTasks.toList()

    override fun toString(): String = "FinishedSuccessfully"

    companion object : FinishedSuccessfully()
  }
}
