/*
 * Zero-argument function object returning whatever list the wrapped queue reports as its remaining
 * tasks, with no copying or filtering here.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

/** Forwards to [JupyterFileExecutionQueue].getRemainingTasks. */
internal class JupyterFileExecutionQueueExecutorClosure2(
  private val queue: JupyterFileExecutionQueue,
) : () -> List<JupyterExecutionTask> {

  override fun invoke(): List<JupyterExecutionTask> {
    return queue.getRemainingTasks()
  }
}
