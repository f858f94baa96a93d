/*
 * Function object that lets task submission be passed around as a plain two-argument function,
 * with the boolean handed through unchanged as interruptPrevious.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

/** Forwards to [JupyterFileExecutionQueue].submitTasksAndStart. */
internal class JupyterFileExecutionQueueExecutorClosure(
  private val queue: JupyterFileExecutionQueue,
) : (Iterable<JupyterExecutionTask>, Boolean) -> Unit {

  override fun invoke(
    tasks: Iterable<JupyterExecutionTask>,
    interruptPrevious: Boolean,
  ) {
    queue.submitTasksAndStart(tasks, interruptPrevious)
  }
}
