/*
 * Serves the backend side of the remote table data API by resolving each incoming provider id to a
 * table data provider and, where needed, each executor id to a command executor, then delegating
 * the call. The object holds no state of its own: every call looks both up again from the ids, so
 * the methods can be called in any order. Results are reshaped on the way out. Statistics and
 * visualization results are unwrapped to plain lists, raw table data is wrapped in
 * RemoteTableRawData, and remote sort keys are converted to local ones.
 */
package com.intellij.jupyter.split.backend.tables

import com.intellij.database.run.ui.table.statisticsPanel.types.ColumnDescriptionStatistics
import com.intellij.database.run.ui.table.statisticsPanel.types.ColumnVisualizationData
import com.intellij.jupyter.split.common.tables.RemoteJupyterTableDataProviderApi
import com.intellij.jupyter.split.common.tables.RemoteSortKey
import com.intellij.jupyter.split.common.tables.RemoteTableCommandExecutorId
import com.intellij.jupyter.split.common.tables.RemoteTableDataProviderId
import com.intellij.jupyter.split.common.tables.RemoteTableRawData
import com.intellij.scientific.tables.api.DSDataFrameInfo
import com.intellij.scientific.tables.api.DataId
import com.intellij.scientific.tables.api.filters.FilterComparisonType
import com.intellij.scientific.tables.api.filters.FilterExpression

object RemoteJupyterTableDataProviderImpl : RemoteJupyterTableDataProviderApi {
  /**
   * Unwraps the statistics result in two null-safe steps, so a null result from the provider or a
   * null statistics field both give null rather than an exception; otherwise getValue() on the
   * field supplies the list.
   */
  override suspend fun getTableTableStatisticsData(id: RemoteTableDataProviderId,
                                                   commandExecutorId: RemoteTableCommandExecutorId,
                                                   tableVariable: String,
                                                   rows: Int): List<ColumnDescriptionStatistics>? {
    val tableDataProvider = id.tableDataProvider
    val commandExecutor = commandExecutorId.toCommandExecutor()
    return tableDataProvider.getTableStatisticsData(commandExecutor, tableVariable, rows)?.tableStatisticsData?.getValue()
  }

  /**
   * Same unwrapping as the statistics call: null from the provider or from tableVisualizationData
   * becomes null, and otherwise getValue() supplies the list for the given column types.
   */
  override suspend fun getTableTableVisualizationData(id: RemoteTableDataProviderId,
                                                      commandExecutorId: RemoteTableCommandExecutorId,
                                                      tableVariable: String,
                                                      columnTypes: List<String>): List<ColumnVisualizationData>? {
    val tableDataProvider = id.tableDataProvider
    val commandExecutor = commandExecutorId.toCommandExecutor()
    return tableDataProvider.getTableVisualizationData(commandExecutor, tableVariable, columnTypes)?.tableVisualizationData?.getValue()
  }

  override suspend fun parseStaticTableToFrameInfo(id: RemoteTableDataProviderId, text: String): DSDataFrameInfo? {
    val tableDataProvider = id.tableDataProvider
    return tableDataProvider.parseStaticTableToFrameInfo(text)
  }

  override suspend fun parseStaticTableToTableData(id: RemoteTableDataProviderId,
                                                   dataId: DataId,
                                                   table: String): RemoteTableRawData? {
    val tableDataProvider = id.tableDataProvider
    val tableData = tableDataProvider.parseStaticTableToTableData(dataId, table)
    // The parsed data is wrapped without a null check, so this method itself never returns null,
    // only a wrapper.
    return RemoteTableRawData(tableData)
  }

  override suspend fun loadDynamicTableDataFrameInfo(id: RemoteTableDataProviderId,
                                                     commandExecutorId: RemoteTableCommandExecutorId,
                                                     tableVariable: String,
                                                     textTableOutput: String): DSDataFrameInfo? {
    val commandExecutor = commandExecutorId.toCommandExecutor()
    val tableDataProvider = id.tableDataProvider
    val dataFrameInfo = tableDataProvider.loadDynamicTableDataFrameInfo(commandExecutor, tableVariable, textTableOutput)
    // The caller gets the result of copy() on the loaded info, not the instance the provider
    // returned.
    return dataFrameInfo.copy()
  }

  /**
   * The optional format and the start and end values are forwarded unchanged; the result is
   * wrapped as in the static case, so null is never returned here.
   */
  override suspend fun loadDynamicTableData(id: RemoteTableDataProviderId,
                                            commandExecutorId: RemoteTableCommandExecutorId,
                                            dataId: DataId,
                                            tableVariable: String,
                                            format: String?,
                                            start: Int,
                                            end: Int): RemoteTableRawData? {
    val commandExecutor = commandExecutorId.toCommandExecutor()
    val tableDataProvider = id.tableDataProvider
    val tableData = tableDataProvider.loadDynamicTableData(commandExecutor, dataId, tableVariable, format, start, end)
    return RemoteTableRawData(tableData)
  }

  override suspend fun getSortingCommand(id: RemoteTableDataProviderId, tableVariable: String, sortKeys: List<RemoteSortKey>, columns: List<String>, indexColumnWidth: Int): String? {
    val tableDataProvider = id.tableDataProvider
    // Each remote sort key is converted with toSortKey in its original order before delegating; an
    // empty list stays empty.
    return tableDataProvider.getSortingCommand(tableVariable, sortKeys.map { it.toSortKey() }, columns, indexColumnWidth)
  }

  /**
   * A null filter expression is forwarded as it is, with the column count, and the provider
   * decides which command, if any, to return.
   */
  override suspend fun getFilteringCommand(id: RemoteTableDataProviderId, tableVariable: String, filters: FilterExpression?, tableColumnsNumber: Int): String? {
    val tableDataProvider = id.tableDataProvider
    return tableDataProvider.getFilteringCommand(tableVariable, filters, tableColumnsNumber)
  }

  override suspend fun isFallbackToStaticTableSupported(id: RemoteTableDataProviderId): Boolean? {
    val tableDataProvider = id.tableDataProvider
    return tableDataProvider.isFallbackToStaticTableSupported()
  }

  override suspend fun getSupportedFilterComparisonTypes(id: RemoteTableDataProviderId): List<FilterComparisonType>? {
    val tableDataProvider = id.tableDataProvider
    return tableDataProvider.getSupportedFilterComparisonTypes()
  }
}
