/*
 * A client-side implementation of the table data provider RPC interface that does no work itself.
 * Each override packs its arguments, in declaration order, into an Any? array and passes it with
 * the method's name to the supplied suspend invocationHandler. It then casts the handler's result
 * to the declared return type. So the handler must dispatch by name and return a value of the
 * right type, or the cast throws at the call site.
 */
package com.intellij.jupyter.split.common.tables

import com.intellij.database.run.ui.table.statisticsPanel.types.ColumnDescriptionStatistics
import com.intellij.database.run.ui.table.statisticsPanel.types.ColumnVisualizationData
import com.intellij.scientific.tables.api.DSDataFrameInfo
import com.intellij.scientific.tables.api.DataId
import com.intellij.scientific.tables.api.filters.FilterComparisonType
import com.intellij.scientific.tables.api.filters.FilterExpression

// Forwards every call to the invocation handler as the method name plus its arguments.
class RemoteJupyterTableDataProviderApiClientStub(val invocationHandler: suspend (String, Array<Any?>) -> Any?) : RemoteJupyterTableDataProviderApi {
  /**
   * The return type is non-null here even though the interface allows null, so a null from the
   * handler fails the cast instead of reaching the caller. Element types are not checked, because
   * of generic erasure.
   */
  override suspend fun getTableTableStatisticsData(id: RemoteTableDataProviderId, commandExecutorId: RemoteTableCommandExecutorId, tableVariable: String, rows: Int): List<ColumnDescriptionStatistics> {
    return invocationHandler("getTableTableStatisticsData", arrayOf(id, commandExecutorId, tableVariable, rows)) as List<ColumnDescriptionStatistics>
  }

  /**
   * Same narrowing as the statistics call: a null result throws, and list elements are not
   * type-checked.
   */
  override suspend fun getTableTableVisualizationData(id: RemoteTableDataProviderId, commandExecutorId: RemoteTableCommandExecutorId, tableVariable: String, columnTypes: List<String>): List<ColumnVisualizationData> {
    return invocationHandler("getTableTableVisualizationData", arrayOf(id, commandExecutorId, tableVariable, columnTypes)) as List<ColumnVisualizationData>
  }

  /**
   * The nullable cast lets a null result pass through unchanged.
   */
  override suspend fun parseStaticTableToFrameInfo(id: RemoteTableDataProviderId, text: String): DSDataFrameInfo? {
    return invocationHandler("parseStaticTableToFrameInfo", arrayOf(id, text)) as DSDataFrameInfo?
  }

  override suspend fun parseStaticTableToTableData(id: RemoteTableDataProviderId, dataId: DataId, table: String): RemoteTableRawData {
    return invocationHandler("parseStaticTableToTableData", arrayOf(id, dataId, table)) as RemoteTableRawData
  }

  override suspend fun loadDynamicTableDataFrameInfo(id: RemoteTableDataProviderId, commandExecutorId: RemoteTableCommandExecutorId, tableVariable: String, textTableOutput: String): DSDataFrameInfo? {
    return invocationHandler("loadDynamicTableDataFrameInfo", arrayOf(id, commandExecutorId, tableVariable, textTableOutput)) as DSDataFrameInfo?
  }

  override suspend fun loadDynamicTableData(id: RemoteTableDataProviderId, commandExecutorId: RemoteTableCommandExecutorId, dataId: DataId, tableVariable: String, format: String?, start: Int, end: Int): RemoteTableRawData {
    // Seven arguments in the order id, commandExecutorId, dataId, tableVariable, format, start,
    // end, and format may sit in the array as null.
    return invocationHandler("loadDynamicTableData", arrayOf(id, commandExecutorId, dataId, tableVariable, format, start, end)) as RemoteTableRawData
  }

  override suspend fun getSortingCommand(id: RemoteTableDataProviderId, tableVariable: String, sortKeys: List<RemoteSortKey>, columns: List<String>, indexColumnWidth: Int): String {
    // indexColumnWidth is boxed into the array, and the cast to non-null String throws if the
    // handler returns null.
    return invocationHandler("getSortingCommand", arrayOf(id, tableVariable, sortKeys, columns, indexColumnWidth)) as String
  }

  override suspend fun getFilteringCommand(id: RemoteTableDataProviderId, tableVariable: String, filters: FilterExpression?, tableColumnsNumber: Int): String? {
    // The nullable cast matches the interface, so no filter command is passed on as null.
    return invocationHandler("getFilteringCommand", arrayOf(id, tableVariable, filters, tableColumnsNumber)) as String?
  }

  override suspend fun isFallbackToStaticTableSupported(id: RemoteTableDataProviderId): Boolean {
    // The cast unboxes to Boolean, so a null or non-Boolean result throws.
    return invocationHandler("isFallbackToStaticTableSupported", arrayOf(id)) as Boolean
  }

  override suspend fun getSupportedFilterComparisonTypes(id: RemoteTableDataProviderId): List<FilterComparisonType> {
    // As with the other list results, the elements are not checked at this cast.
    return invocationHandler("getSupportedFilterComparisonTypes", arrayOf(id)) as List<FilterComparisonType>
  }
}
