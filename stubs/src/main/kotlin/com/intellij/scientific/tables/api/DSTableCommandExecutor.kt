// Stand-in for the host tables plug-in's executor of table commands in a session.
package com.intellij.scientific.tables.api

import com.intellij.scientific.tables.api.command.TableCommand
import com.intellij.scientific.tables.api.commandCodeProviders.TableCommandCodeProvider

interface DSTableCommandExecutor {
  val dataAccessorClass: Class<*>
  suspend fun executeCommand(tableCommand: TableCommand, tableCommandCodeProvider: TableCommandCodeProvider): Result<String>
  suspend fun addSessionListener(listener: DSSessionListener)
  suspend fun removeSessionListener(listener: DSSessionListener)
  suspend fun restoreOutputWithoutStaticTableData()
}
