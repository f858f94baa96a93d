package com.intellij.jupyter.split.common.tables

import com.intellij.scientific.tables.api.command.TableCommand
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc

/**
 * RPC contract for running table commands in the kernel session behind a notebook editor; the
 * executor is named by [RemoteTableCommandExecutorId] and rebuilt on the backend for every call.
 */
@Rpc
interface RemoteTableCommandExecutorApi : RemoteApi<Unit> {
  /**
   * Returns the command's output text; a failed command throws.
   */
  suspend fun executeCommand(commandExecutorId: RemoteTableCommandExecutorId,
                             tableCommand: TableCommand,
                             tableCommandCodeProvider: RemoteTableCommandCodeProvider): String?

  suspend fun executeCommand(commandExecutorId: RemoteTableCommandExecutorId, commandCode: String): String?

  suspend fun addSessionListener(commandExecutorId: RemoteTableCommandExecutorId, listener: RemoteDSSessionListener)

  /**
   * Pairs with addSessionListener: pass the same executor id and listener.
   */
  suspend fun removeSessionListener(commandExecutorId: RemoteTableCommandExecutorId, listener: RemoteDSSessionListener)

  suspend fun restoreOutputWithoutStaticTableData(commandExecutorId: RemoteTableCommandExecutorId)
}
