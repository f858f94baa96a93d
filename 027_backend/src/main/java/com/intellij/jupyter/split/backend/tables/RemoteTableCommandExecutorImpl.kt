/*
 * Runs table commands on the backend by resolving a remote executor id to a command executor and
 * delegating to it. A failed execution result is turned into a thrown exception. Command-code
 * providers arrive as a remote description and are rebuilt locally from their class name before
 * the command runs.
 */
package com.intellij.jupyter.split.backend.tables

import com.intellij.jupyter.split.common.tables.RemoteDSSessionListener
import com.intellij.jupyter.split.common.tables.RemoteTableCommandCodeProvider
import com.intellij.jupyter.split.common.tables.RemoteTableCommandExecutorApi
import com.intellij.jupyter.split.common.tables.RemoteTableCommandExecutorId
import com.intellij.scientific.py.tables.api.PyDevdID
import com.intellij.scientific.py.tables.commandCodeProviders.PythonTableCommandCodeProvider
import com.intellij.scientific.tables.api.command.TableCommand
import com.intellij.scientific.tables.api.commandCodeProviders.TableCommandCodeProvider

object RemoteTableCommandExecutorImpl : RemoteTableCommandExecutorApi {
  /**
   * Before running, the remote code provider is rebuilt as a local TableCommandCodeProvider, and
   * an unknown class name makes that step throw. A failed execution result is rethrown by
   * getOrThrow rather than returned.
   */
  override suspend fun executeCommand(commandExecutorId: RemoteTableCommandExecutorId, tableCommand: TableCommand, tableCommandCodeProvider: RemoteTableCommandCodeProvider): String? =
    commandExecutorId.toCommandExecutor().executeCommand(tableCommand, getTableCommandCodeProvider(tableCommandCodeProvider, tableCommandCodeProvider)).getOrThrow()

  /**
   * Runs raw command code directly with no code provider; a failure is rethrown the same way.
   */
  override suspend fun executeCommand(commandExecutorId: RemoteTableCommandExecutorId, commandCode: String): String? =
    commandExecutorId.toCommandExecutor().executeCommand(commandCode).getOrThrow()

  override suspend fun addSessionListener(commandExecutorId: RemoteTableCommandExecutorId, listener: RemoteDSSessionListener) {}

  override suspend fun removeSessionListener(commandExecutorId: RemoteTableCommandExecutorId, listener: RemoteDSSessionListener) {}

  override suspend fun restoreOutputWithoutStaticTableData(commandExecutorId: RemoteTableCommandExecutorId) {
    val dsSession = commandExecutorId.toCommandExecutor()
    dsSession.restoreOutputWithoutStaticTableData()
  }

  // Maps the remote provider description back to a local provider by its class name
  private fun getTableCommandCodeProvider(self: RemoteTableCommandCodeProvider, tableCommandCodeProvider: RemoteTableCommandCodeProvider): TableCommandCodeProvider {
    // Only PythonTableCommandCodeProvider is recognised, matched by its simple name. Its PyDevdID
    // comes from valueOf on the sent pydevdId string, which throws IllegalArgumentException when
    // no constant has that name.
    return when (self.className) {
      PythonTableCommandCodeProvider::class.simpleName -> PythonTableCommandCodeProvider(PyDevdID.valueOf(tableCommandCodeProvider.pydevdId))
      else -> throw IllegalArgumentException("Unknown TableCommandCodeProvider class: ${self.className}")
    }
  }
}
