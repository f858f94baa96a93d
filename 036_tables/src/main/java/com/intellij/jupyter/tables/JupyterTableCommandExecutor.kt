/*
 * Runs table commands as code in the notebook's Jupyter kernel and turns the last output into a
 * string result. The overload that takes a command first builds its code through the given
 * provider, then both overloads go through the string one, which submits the code with high
 * priority and a registry-controlled timeout. Session listeners are kept in a list filled by the
 * add and remove calls, and they are notified in the background when the kernel session of this
 * notebook file is deleted.
 */
package com.intellij.jupyter.tables

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionListener
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.submitCodeAndWaitOutput
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskPriority
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterStreamOutput
import com.intellij.jupyter.core.jupyter.nbformat.outputUpdated
import com.intellij.jupyter.core.jupyter.variables.JupyterVariableDisplayOutputTransformer
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.IntellijInternalApi
import com.intellij.openapi.util.registry.Registry
import com.intellij.scientific.tables.api.DSSessionListener
import com.intellij.scientific.tables.api.DSTableCommandExecutor
import com.intellij.scientific.tables.api.command.TableCommand
import com.intellij.scientific.tables.api.commandCodeProviders.TableCommandCodeProvider
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.TimeoutCancellationException

/**
 * Executes table commands in the Jupyter kernel session of a notebook.
 */
class JupyterTableCommandExecutor(val project: Project,
                                  private val notebookVirtualFile: BackedNotebookVirtualFile,
                                  val cellPointer: NotebookIntervalPointer?,
                                  val editor: Editor) : DSTableCommandExecutor {


  override val dataAccessorClass: Class<*> get() = JupyterTableCommandExecutor::class.java


  /**
   * Builds the code for the command and executes it in the kernel.
   */
  @IntellijInternalApi
  override suspend fun executeCommand(tableCommand: TableCommand, tableCommandCodeProvider: TableCommandCodeProvider): Result<String> {
    val commandCode: String = tableCommandCodeProvider.getCommandCode(tableCommand)
    return executeCommand(commandCode)
  }

  @IntellijInternalApi
  suspend fun executeCommand(commandCode: String): Result<String> {
    // The timeout is in seconds: the registry value if set, otherwise 60, so by default the call
    // waits up to one minute.
    val defaultTimeout = Registry.intValue(CUSTOM_TIMEOUT_REGISTRY_KEY, DEFAULT_TIMEOUT)
    val timeout = defaultTimeout.toDuration(DurationUnit.SECONDS)
    // Only a timeout is turned into a failed result here; other exceptions from submitting
    // propagate to the caller.
    val outputResult = try {
      JupyterExecutionManager.getInstance(project, notebookVirtualFile).submitCodeAndWaitOutput(commandCode,
                              JupyterTaskPriority.HIGH, timeout)
    }
    catch (e: TimeoutCancellationException) {
      Result.failure(e)
    }
    val result = if (outputResult.isSuccess) {
      runCatching {
        val outputs = outputResult.getOrThrow().outputs
        // This return leaves executeCommand itself, because runCatching is inline, so a run with
        // no outputs yields an empty string and is not logged.
        if (outputs.isEmpty()) return Result.success("")
        val last = outputs.last()
        // Stream output text chunks are joined; otherwise the output's data object is transformed;
        // if neither gives a value, the thrown exception becomes a failed result carrying the
        // pretty-printed output.
        val transformed = (last as? JupyterStreamOutput)?.text?.joinToString(separator = "")
                          ?: (last.json.get("data") as? ObjectNode)?.let { JupyterVariableDisplayOutputTransformer.transformOutput(it) }
                          ?: throw Exception("Failed to transform output for command $commandCode.\nOutput:\n ${outputResult.getOrThrow().json?.toPrettyString()}")
        transformed
      }
    }
    else Result.failure(outputResult.exceptionOrNull()!!)
    // Both kernel failures and transform failures are logged with the command code before the
    // result is returned.
    result.onFailure {
      Logger.getInstance(JupyterTableCommandExecutor::class.java).warn("Failed to execute command:\n $commandCode", it)
    }
    return result
  }
  /**
   * Listeners told when this notebook's kernel session stops; duplicates are allowed since this is
   * a plain list, and removal drops only the first match.
   */
  private val sessionListeners : MutableList<DSSessionListener> = mutableListOf()

  @Suppress("unused")
  override suspend fun addSessionListener(listener: DSSessionListener) {
    sessionListeners += listener
  }

  @Suppress("unused")
  override suspend fun removeSessionListener(listener: DSSessionListener) {
    sessionListeners -= listener
  }

  override suspend fun restoreOutputWithoutStaticTableData() {
    // Without a cell pointer there is no output to refresh, so nothing happens; otherwise the
    // notebook is told that the cell's output changed.
    if (cellPointer != null)
      editor.notebookFileOrNull?.notebook?.outputUpdated(cellPointer)
  }

  init {
    // The editor must be an EditorImpl; its disposable bounds the listener registration, so the
    // registration ends with the editor.
    val disposable = (editor as EditorImpl).disposable
    JupyterExecutionListener.register(disposable, object : JupyterExecutionListener {
      override suspend fun sessionDeleted(session: JupyterNotebookSession) {
        // Deletions of sessions that belong to other notebook files are ignored.
        if (session.virtualFile != notebookVirtualFile)
          return
        launchBackground {
          for (sessionListener in sessionListeners) {
            sessionListener.sessionStopped()
          }
        }
      }
    })
  }

  companion object {
    private const val DEFAULT_TIMEOUT = 60
    private const val CUSTOM_TIMEOUT_REGISTRY_KEY = "jupyter.notebook.varsCommandExecutor.timeout"

    /**
     * Generates string name for cell output in In/Out indexes
     */
    fun getContentName(executionCount: Int): String = "Out[$executionCount]"
  }
}
