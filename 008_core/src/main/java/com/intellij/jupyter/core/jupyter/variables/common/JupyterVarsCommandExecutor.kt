/*
 * Runs a command silently in a notebook's kernel for the variables view and returns its captured
 * output as a string. The project-level service blocks the caller until the result arrives, the
 * timeout expires or the work fails. An empty command and every failure both yield an empty
 * string, so callers cannot tell errors from empty output.
 */
package com.intellij.jupyter.core.jupyter.variables.common

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterExecutionException
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.ws.JupyterWebSocketClientClosedException
import com.intellij.jupyter.core.jupyter.tables.CommandOutputType
import com.intellij.jupyter.core.jupyter.variables.JupyterVarsResultWaiter
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.IntellijInternalApi
import java.util.concurrent.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

@Service(Service.Level.PROJECT)
@IntellijInternalApi
class JupyterVarsCommandExecutor(private val project: Project,
                                 private val serviceScope: CoroutineScope) {

  companion object {
    fun getInstance(project: Project): JupyterVarsCommandExecutor = project.service()

    /**
     * Upper bound for each executeCommands call; exceeding it raises TimeoutCancellationException,
     * which the catch below handles.
     */
    private val TIMEOUT = 60.toDuration(DurationUnit.SECONDS)
  }

  /**
   * Output defaults to the stream type; runBlocking blocks the calling thread for up to the whole
   * timeout, so avoid calling this on threads that must not block.
   */
  @IntellijInternalApi
  fun executeCommands(command: String,
                      notebookVirtualFile: BackedNotebookVirtualFile,
                      outputType: CommandOutputType = CommandOutputType.STREAM): String = runBlocking {
    // An empty command skips the kernel round trip entirely.
    if (command.isEmpty()) return@runBlocking ""

    // TimeoutCancellationException is a subtype of CancellationException, so the when checks it
    // first to log timeouts as errors while other cancellations stay silent.
    return@runBlocking try {
      // Running in the service scope's context ties the execution to the service's lifetime, so it
      // is cancelled when that scope is.
      withContext(serviceScope.coroutineContext) {
        withTimeout(TIMEOUT) {
          JupyterVarsResultWaiter(project, notebookVirtualFile, command)
            .executeAndGetOutput(outputType, JupyterExecutionTask.Options.silentExecution())
        }
      }
    }
    catch (e: Exception) {
      // Any failure yields an empty result; only unexpected ones are reported
      when (e) {
        is TimeoutCancellationException -> logger<CoroutineScope>().error("Variables View timeout error for command: $command")
        is ControlFlowException, is CancellationException -> {}
        is JupyterExecutionException -> logger<CoroutineScope>().warn(e)
        is JupyterWebSocketClientClosedException -> {}
        else -> logger<CoroutineScope>().error(e)
      }

      ""
    }
  }
}
