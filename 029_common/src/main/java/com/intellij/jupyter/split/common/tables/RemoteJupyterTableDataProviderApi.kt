/*
 * Declares the suspend RPC contract for table data operations: it is marked with @Rpc and extends
 * RemoteApi<Unit>. Every method takes a RemoteTableDataProviderId first, to pick the provider on
 * the serving side. The statistics, visualization and dynamic-loading calls also take a
 * RemoteTableCommandExecutorId and a table variable name. Statistics, visualization, frame info
 * and the filtering command may all come back null, so callers must handle that case. The client
 * stub in this package forwards calls by method name and argument order, so any change to a
 * signature here must be made there too.
 */
package com.intellij.jupyter.split.common.tables

import com.intellij.database.run.ui.table.statisticsPanel.types.ColumnDescriptionStatistics
import com.intellij.database.run.ui.table.statisticsPanel.types.ColumnVisualizationData
import com.intellij.scientific.tables.api.DSDataFrameInfo
import com.intellij.scientific.tables.api.DataId
import com.intellij.scientific.tables.api.filters.FilterComparisonType
import com.intellij.scientific.tables.api.filters.FilterExpression
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc

@Rpc
interface RemoteJupyterTableDataProviderApi : RemoteApi<Unit> {
  /**
   * Both statistics methods declare nullable lists, while the stub narrows them to non-null.
   */
  suspend fun getTableTableStatisticsData(id: RemoteTableDataProviderId,
                                          commandExecutorId: RemoteTableCommandExecutorId,
                                          tableVariable: String,
                                          rows: Int): List<ColumnDescriptionStatistics>?
  suspend fun getTableTableVisualizationData(id: RemoteTableDataProviderId,
                                             commandExecutorId: RemoteTableCommandExecutorId,
                                             tableVariable: String,
                                             columnTypes: List<String>): List<ColumnVisualizationData>?

  suspend fun parseStaticTableToFrameInfo(id: RemoteTableDataProviderId,
                                          text: String): DSDataFrameInfo?
  suspend fun parseStaticTableToTableData(id: RemoteTableDataProviderId,
                                          dataId: DataId,
                                          table: String): RemoteTableRawData

  /**
   * The dynamic frame-info call takes a text output together with the variable name.
   * loadDynamicTableData adds an optional format and a start and end pair.
   */
  suspend fun loadDynamicTableDataFrameInfo(id: RemoteTableDataProviderId,
                                            commandExecutorId: RemoteTableCommandExecutorId,
                                            tableVariable: String,
                                            textTableOutput: String): DSDataFrameInfo?
  suspend fun loadDynamicTableData(id: RemoteTableDataProviderId,
                                   commandExecutorId: RemoteTableCommandExecutorId,
                                   dataId: DataId,
                                   tableVariable: String,
                                   format: String?,
                                   start: Int,
                                   end: Int): RemoteTableRawData

  /**
   * Builds a command string from the sort keys, column names and index column width, and never
   * returns null.
   */
  suspend fun getSortingCommand(id: RemoteTableDataProviderId,
                                tableVariable: String,
                                sortKeys: List<RemoteSortKey>,
                                columns: List<String>,
                                indexColumnWidth: Int): String

  /**
   * Both the filter expression and the resulting command may be null.
   */
  suspend fun getFilteringCommand(id: RemoteTableDataProviderId,
                                  tableVariable: String,
                                  filters: FilterExpression?,
                                  tableColumnsNumber: Int): String?

  suspend fun isFallbackToStaticTableSupported(id: RemoteTableDataProviderId): Boolean

  /**
   * Takes only the provider id, like the static-fallback check above it.
   */
  suspend fun getSupportedFilterComparisonTypes(id: RemoteTableDataProviderId): List<FilterComparisonType>
}
