/*
 * Runs a command as a notebook execution task and suspends until that task finishes, passing text
 * output to an optional consumer. executeAndWait ties a new task to a fresh CompletableDeferred,
 * submits it to the queue stored for the project and notebook file, and then awaits that deferred.
 * Subclasses can override the output and display hooks.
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
    val LOG: Logger = Logger.getInstance(MethodHandles.lookup().lookupClass())
  }

  suspend fun executeAndWait(options: JupyterExecutionTask.Options) {
    // The same deferred goes to both closures and to the task. The await below returns only after
    // it completes, and it rethrows if the deferred completed exceptionally.
    val resultDeferred = CompletableDeferred<Unit>()
    val task = JupyterExecutionTask(
      command,
      options,
      JupyterMessageResultWaiterExecuteAndWaitTaskClosure(resultDeferred),
      listOf(JupyterMessageResultWaiterExecuteAndWaitCallbackClosure(resultDeferred, this)),
      notebookVirtualFile,
      completableDeferred = resultDeferred,
      project = project
    )

    val executionQueue = JupyterExecutionQueueStore.getQueue(project, notebookVirtualFile)
    executionQueue.submitTask(task)
    resultDeferred.await()
  }

  protected open fun onMessageOutput(message: JupyterMessage) {
    val out = JupyterOutputsBase.fromMessage(message)
    // Stream text and error tracebacks become newline-joined lines with a trailing newline, so a
    // traceback ["a","b"] gives "a\nb\n". Any other output kind yields an empty string, which is
    // still handed to the consumer.
    val text = when(out) {
      is JupyterStreamOutput -> out.text.joinToString(separator = "\n", postfix = "\n")
      is JupyterErrorOutput -> out.traceback.joinToString(separator = "\n", postfix = "\n")
      else -> ""
    }
    output?.handle(text)
  }

  protected open fun onMessageDisplay(message: JupyterMessage) {
  }
}

@Suppress("unused")
internal suspend fun executeAndWaitCompleteExceptionally(deferred: CompletableDeferred<*>, e: Throwable) {
  deferred.completeExceptionally(e)
}
