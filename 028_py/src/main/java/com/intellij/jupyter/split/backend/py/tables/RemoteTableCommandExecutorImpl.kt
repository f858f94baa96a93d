/*
 * Serves table commands for a remote caller by turning serializable descriptions into local
 * objects and delegating to the resolved executor. The executor id becomes a command executor, and
 * a code-provider description becomes a concrete TableCommandCodeProvider. Each delegated call
 * yields a Result, and getOrThrow rethrows its failure, so callers get either the command's string
 * output or an exception.
 */
package com.intellij.jupyter.split.backend.py.tables

import com.intellij.jupyter.split.common.tables.RemoteDSSessionListener
import com.intellij.jupyter.split.common.tables.RemoteTableCommandCodeProvider
import com.intellij.jupyter.split.common.tables.RemoteTableCommandExecutorApi
import com.intellij.jupyter.split.common.tables.RemoteTableCommandExecutorId
import com.intellij.scientific.py.tables.api.PyDevdID
import com.intellij.scientific.py.tables.commandCodeProviders.PythonTableCommandCodeProvider
import com.intellij.scientific.tables.api.command.TableCommand
import com.intellij.scientific.tables.api.commandCodeProviders.TableCommandCodeProvider

object RemoteTableCommandExecutorImpl : RemoteTableCommandExecutorApi {

  override suspend fun executeCommand(commandExecutorId: RemoteTableCommandExecutorId,
                                      tableCommand: TableCommand,
                                      tableCommandCodeProvider: RemoteTableCommandCodeProvider): String {
    val commandExecutor = commandExecutorId.toCommandExecutor()
    val tableCodeProvider = getTableCommandCodeProvider(tableCommandCodeProvider)
    // A failed Result surfaces here as its exception rather than as a returned string.
    return commandExecutor.executeCommand(tableCommand, tableCodeProvider).getOrThrow()
  }

  override suspend fun executeCommand(commandExecutorId: RemoteTableCommandExecutorId, commandCode: String): String {
    // Runs raw command code directly, with no code provider involved.
    return commandExecutorId.toCommandExecutor().executeCommand(commandCode).getOrThrow()
  }

  override suspend fun addSessionListener(commandExecutorId: RemoteTableCommandExecutorId, listener: RemoteDSSessionListener) {
  }

  override suspend fun removeSessionListener(commandExecutorId: RemoteTableCommandExecutorId, listener: RemoteDSSessionListener) {
  }

  override suspend fun restoreOutputWithoutStaticTableData(commandExecutorId: RemoteTableCommandExecutorId) {
    commandExecutorId.toCommandExecutor().restoreOutputWithoutStaticTableData()
  }

  /**
   * Only the Python provider is recognised, matched by its simple class name. The pydevdId string
   * must match a PyDevdID constant name exactly, because valueOf throws IllegalArgumentException
   * otherwise. Any other class name also ends in IllegalArgumentException.
   */
  private fun getTableCommandCodeProvider(tableCommandCodeProvider: RemoteTableCommandCodeProvider): TableCommandCodeProvider {
    when (tableCommandCodeProvider.className) {
      PythonTableCommandCodeProvider::class.simpleName -> {
        return PythonTableCommandCodeProvider(PyDevdID.valueOf(tableCommandCodeProvider.pydevdId))
      }
      else -> {
        throw IllegalArgumentException("Unknown TableCommandCodeProvider class: ${tableCommandCodeProvider.className}")
      }
    }
  }
}
