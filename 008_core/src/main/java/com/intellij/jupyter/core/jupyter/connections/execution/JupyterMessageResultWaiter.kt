/*
 * Runs one command through the project's execution queue and suspends until the kernel reports an
 * idle or error status. executeAndWait submits a task carrying a CompletableDeferred that status
 * messages or the task's error handler complete, then awaits it. Stream and error outputs become
 * text for the optional consumer, and subclasses may override the output and display hooks.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage
import com.intellij.jupyter.core.jupyter.debugger.common.OutputConsumer
import com.intellij.jupyter.core.jupyter.nbformat.JupyterErrorOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutputsBase
import com.intellij.jupyter.core.jupyter.nbformat.JupyterStreamOutput
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CompletableDeferred

open class JupyterMessageResultWaiter(
  val project: Project,
  val notebookVirtualFile: BackedNotebookVirtualFile,
  var command: String,
  private val output: OutputConsumer?
) {
  companion object {
    val LOG = fileLogger()
  }

  suspend fun executeAndWait(options: JupyterExecutionTask.Options) {
    // Completed with true on IDLE, false on ERROR, or exceptionally through the task's error
    // handler; only the first completion takes effect.
    val result = CompletableDeferred<Boolean>()


    val callback = object : JupyterExecutionCallbackAdapter() {
      override fun onStatus(message: JupyterStatusMessage) {
        when (message.executionState) {
          JupyterExecutionState.ERROR -> {
            LOG.error("Received ERROR status in Variables View")
            // executeAndWait drops the false value, so an ERROR status only logs and then resumes
            // the caller just as IDLE does.
            result.complete(false)
            this.finalizeCallback()
          }
          JupyterExecutionState.IDLE -> {
            result.complete(true)
            this.finalizeCallback()
          }
          else -> {
          }
        }

      }

      override fun onUpdateOutput(message: JupyterMessage) {
        onMessageOutput(message)
      }

      override fun onDisplayData(message: JupyterMessage) {
        onMessageDisplay(message)
      }
    }

    JupyterExecutionQueueManager.getInstance(project).submitTask(
      JupyterExecutionTask(
        command,
        options,
        { e: Throwable -> result.completeExceptionally(e) },
        listOf(callback),
        notebookVirtualFile = notebookVirtualFile,
        project = project,
        resultWaiter = result
      )
    )

    // Rethrows if the task's error handler completed the deferred exceptionally.
    result.await()
  }

  protected open fun onMessageOutput(message: JupyterMessage) {
    val out = JupyterOutputsBase.fromMessage(message)
    // For example, stream text lines "a" and "b" become "a\nb\n"; any other output kind yields an
    // empty string, which still goes to the consumer.
    val text = when (out) {
      is JupyterStreamOutput -> out.text.joinToString(separator = "\n", postfix = "\n")
      is JupyterErrorOutput -> out.traceback.joinToString(separator = "\n", postfix = "\n")
      else -> ""
    }

    output?.handle(text)

  }

  /**
   * Display data is ignored by default; subclasses override this to consume it.
   */
  protected open fun onMessageDisplay(message: JupyterMessage) {

  }
}
