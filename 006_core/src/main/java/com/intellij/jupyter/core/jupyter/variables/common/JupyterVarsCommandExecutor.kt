/*
 * Runs a command for the Variables view against a notebook's kernel and hands back its output as a
 * string. The calling thread blocks until the result is ready. The work runs in this project
 * service's coroutine context. Every failure is turned into an empty string, and the catch decides
 * whether to log it as an error, a warning, or not at all.
 */
package com.intellij.jupyter.core.jupyter.variables.common

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterExecutionException
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterWebSocketClientClosedException
import com.intellij.jupyter.core.jupyter.tables.CommandOutputType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.IntellijInternalApi

import java.lang.invoke.MethodHandles
import java.util.concurrent.CancellationException

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

@Service(Service.Level.PROJECT)
@IntellijInternalApi
class JupyterVarsCommandExecutor(
  internal val project: Project,
  internal val serviceScope: CoroutineScope,
) {
  companion object {
    val LOG = Logger.getInstance(MethodHandles.lookup().lookupClass())
    /**
     * Sixty-second limit, visible within the module.
     */
    internal val TIMEOUT: Duration = 60.toDuration(DurationUnit.SECONDS)
    fun getInstance(project: Project): JupyterVarsCommandExecutor = project.service()
  }

  @IntellijInternalApi
  fun executeCommands(
    command: String,
    notebookVirtualFile: BackedNotebookVirtualFile,
    outputType: CommandOutputType = CommandOutputType.STREAM,
  ): String {
    // An empty command returns at once, without starting a coroutine.
    if (command.isEmpty()) return ""
    return runBlocking {
      try {
        // Running in the service scope's context makes the work a child of that scope's job, so
        // cancelling the scope cancels it. The cancellation is then caught below as a
        // `CancellationException`.
        withContext(
          serviceScope.coroutineContext,
          JupyterVarsCommandExecutorExecuteCommandsClosure1x1(this@JupyterVarsCommandExecutor, notebookVirtualFile, command, outputType)
        )
      }
      catch (e: Exception) {
        when {
          // This check must come before the general cancellation branch:
          // `TimeoutCancellationException` is a `CancellationException`, so it would otherwise be
          // dropped silently.
          e is TimeoutCancellationException -> {
            LOG.error("Variables View timeout error for command: $command")
          }
          e is ControlFlowException || e is CancellationException -> {
          }
          e is JupyterExecutionException -> {
            LOG.warn(e)
          }
          e is JupyterWebSocketClientClosedException -> {
          }
          else -> {
            LOG.error(e)
          }
        }
        ""
      }
    }
  }
}
