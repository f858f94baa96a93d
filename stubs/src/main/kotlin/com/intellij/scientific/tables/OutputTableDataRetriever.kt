// Stand-in for the host tables plug-in's retriever of a table shown from an output: the output's expression (its content name),
// and the frame's description, read from the output's schema, or, for a table loaded from a session, from the value in the session
// through the table's command executor and the Python helpers' table command.
package com.intellij.scientific.tables

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.scientific.tables.api.DSDataFrameInfo
import com.intellij.scientific.tables.api.DSTableDataRetriever
import com.intellij.scientific.tables.api.DSTableDataType
import com.intellij.scientific.tables.api.DisposableDSPanelInfo
import com.intellij.scientific.tables.api.command.TableCommand
import com.intellij.scientific.tables.api.commandCodeProviders.TableCommandCodeProvider
import kotlinx.coroutines.runBlocking

class OutputTableDataRetriever(private val data: DSTableDataManager.TableData) : DSTableDataRetriever {
  override val initialTableExpression: String get() = data.outputData.contentName ?: ""
  override val isDynamicTable: Boolean get() = data.isDynamicTable
  override val tableType: DSTableDataType get() = data.outputData.dataType
  override val panelInfo: DisposableDSPanelInfo get() = data.panelInfo

  override val dataFrameInfo: DSDataFrameInfo? by lazy {
    if (!isDynamicTable) {
      val fields = ObjectMapper().readTree(data.outputData.data)["schema"]?.get("fields")
      return@lazy DSDataFrameInfo(data.outputData.data, fields?.map { it["type"]?.asText() }.orEmpty(), tableType)
    }
    val info = runBlocking { data.commandExecutor.executeCommand(DataFrameInfoCommand(initialTableExpression), PythonHelpersCode) }
      .getOrNull()?.let { runCatching { ObjectMapper().readTree(it) }.getOrNull() } ?: return@lazy null
    DSDataFrameInfo(info.toString(), info["columnTypes"].map { it.asText() }, DSTableDataType(info["type"].asText()))
  }

  /** Asks for the kind and column types of the table's value. */
  class DataFrameInfoCommand(val tableVariable: String) : TableCommand

  /** The code of the Python helpers' table command (the helpers are on the kernel's path once its variables were loaded). */
  private object PythonHelpersCode : TableCommandCodeProvider {
    override fun getCommandCode(tableCommand: TableCommand): String {
      val variable = (tableCommand as DataFrameInfoCommand).tableVariable.replace("\\", "\\\\").replace("\"", "\\\"")
      return "import pydev_jupyter_vars\npydev_jupyter_vars.table_command(\"${variable}__pydev_val__DF_INFO__pydev_val____pydev_val____pydev_val__\")\n"
    }
  }
}
