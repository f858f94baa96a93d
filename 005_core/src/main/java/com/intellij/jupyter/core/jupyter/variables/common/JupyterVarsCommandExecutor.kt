/*
 * Runs a command string against a notebook file and returns its text output, blocking the calling
 * thread until the result arrives. executeCommands moves into the service scope's coroutine
 * context and caps the wait with a timeout read from the registry. The work itself is done by the
 * closure object passed to withTimeout. Any Exception is either logged or dropped according to its
 * type, and the caller gets an empty string.
 */
package com.intellij.jupyter.core.jupyter.variables.common

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterExecutionException
import com.intellij.jupyter.core.jupyter.connections.ws.JupyterWebSocketClientClosedException
import com.intellij.jupyter.core.jupyter.tables.CommandOutputType
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.IntellijInternalApi
import com.intellij.openapi.util.registry.Registry
import java.util.concurrent.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

@IntellijInternalApi
@Service(Service.Level.PROJECT)
class JupyterVarsCommandExecutor(
  internal val project: Project,
  private val serviceScope: CoroutineScope,
) {
  companion object {
    fun getInstance(project: Project): JupyterVarsCommandExecutor =
      project.getService(JupyterVarsCommandExecutor::class.java)

    /**
     * Used when the registry key has no value of its own. Whatever the source, the number is read
     * as seconds.
     */
    private const val DEFAULT_TIMEOUT = 60 // seconds
    private const val CUSTOM_TIMEOUT_REGISTRY_KEY = "jupyter.notebook.varsCommandExecutor.timeout"
  }

  @IntellijInternalApi
  fun executeCommands(
    command: String,
    notebookVirtualFile: BackedNotebookVirtualFile,
    outputType: CommandOutputType = CommandOutputType.STREAM,
  ): String = runBlocking {
    // An empty command returns "" at once, with no context switch and no timeout.
    if (command.isEmpty()) return@runBlocking ""
    try {
      // Running in the service scope's context ties this work to that scope's Job, so cancelling
      // the scope also cancels a command that is still running.
      withContext(serviceScope.coroutineContext) {
        // For example, a registry value of 30 gives a 30-second limit, and an unset key gives 60
        // seconds.
        val commandTimeout = Registry.intValue(CUSTOM_TIMEOUT_REGISTRY_KEY, DEFAULT_TIMEOUT).toDuration(DurationUnit.SECONDS)
        return@withContext withTimeout(commandTimeout, JupyterVarsCommandExecutorExecuteCommandsClosure1x1x1(this@JupyterVarsCommandExecutor, notebookVirtualFile, command, outputType))
      }
    }
    catch (error: Exception) {
      // TimeoutCancellationException is a subtype of CancellationException, so it must stay above
      // that branch or timeouts would go unlogged.
      when (error) {
        is TimeoutCancellationException -> thisLogger().error("Variables View timeout error for command: $command")
        is ControlFlowException, is CancellationException -> Unit
        is JupyterExecutionException -> thisLogger().warn(error)
        is JupyterWebSocketClientClosedException -> Unit
        else -> thisLogger().error(error)
      }
      ""
    }
  }
}
