/*
 * Wraps one silent kernel command as a suspend function of a coroutine scope, so a caller can
 * launch it and wait for the text result. The scope argument is not used.
 */
package com.intellij.jupyter.core.jupyter.variables.common

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.tables.CommandOutputType
import com.intellij.jupyter.core.jupyter.variables.JupyterVarsResultWaiter
import kotlinx.coroutines.CoroutineScope

/**
 * Runs the command silently on the notebook's kernel and returns the output of the requested type.
 */
internal class JupyterVarsCommandExecutorExecuteCommandsClosure1x1x1(
  private val executor: JupyterVarsCommandExecutor,
  private val notebookVirtualFile: BackedNotebookVirtualFile,
  private val command: String,
  private val outputType: CommandOutputType,
) : suspend (CoroutineScope) -> String {
  /**
   * Each call builds its own JupyterVarsResultWaiter from the executor's project, so no waiter is
   * shared between commands, and every command runs with silent execution options.
   */
  override suspend fun invoke(scope: CoroutineScope): String =
    JupyterVarsResultWaiter(executor.project, notebookVirtualFile, command)
      .executeAndGetOutput(outputType, JupyterExecutionTask.Options.silentExecution())
}
