/*
 * Submits a notebook command to the project's Jupyter execution queue and suspends until the
 * task's shared deferred completes or is rejected. Stream and error outputs become newline-joined
 * text for an optional consumer, and subclasses can override the output and display hooks.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.debugger.common.OutputConsumer
import com.intellij.jupyter.core.jupyter.nbformat.JupyterErrorOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputsBase
import com.intellij.jupyter.core.jupyter.nbformat.JupyterStreamOutput
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CompletableDeferred
import java.lang.invoke.MethodHandles

open class JupyterMessageResultWaiter(
  val project: Project,
  val notebookVirtualFile: BackedNotebookVirtualFile,
  var command: String,
  private val output: OutputConsumer?,
) {
  companion object {
    val LOG = Logger.getInstance(MethodHandles.lookup().lookupClass())
  }

  suspend fun executeAndWait(options: JupyterExecutionTask.Options) {
    val result = CompletableDeferred<Unit>()
    val callback = JupyterMessageResultWaiterExecuteAndWaitCallbackClosure(result, this@JupyterMessageResultWaiter)
    JupyterExecutionQueueManager.getInstance(project).submitTask(
      JupyterExecutionTask(
        command,
        options,
        callbacks = listOf(callback),
        taskToRejectResult = result::completeExceptionally,
        notebookVirtualFile = notebookVirtualFile,
        project = project,
        result = result,
      )
    )

    // Rethrows any exception the queue passes to taskToRejectResult, since that completes this
    // same deferred exceptionally.
    result.await()
  }

  protected open fun onMessageOutput(message: JupyterMessage) {
    // Stream lines a and b become "a\nb\n", and a traceback is joined the same way. Any other
    // output type yields an empty string, which is still handed to the consumer.
    val text = when (val out = JupyterOutputsBase.fromMessage(message)) {
      is JupyterStreamOutput -> out.text.joinToString(separator = "\n", postfix = "\n")
      is JupyterErrorOutput -> out.traceback.joinToString(separator = "\n", postfix = "\n")
      else -> ""
    }
    output?.handle(text)
  }

  /**
   * Does nothing unless a subclass overrides it.
   */
  protected open fun onMessageDisplay(message: JupyterMessage) {}
}
