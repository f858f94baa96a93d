/*
 * Forwards a remote table-data API to local table providers on the backend. Each override takes a
 * serializable provider id (and, for calls that run code, an executor id), turns them into the
 * local provider and command executor, and passes the call on. Results come back either unchanged
 * or wrapped in transport types such as RemoteTableRawData. The object keeps no state of its own,
 * so calls may arrive in any order. openDSTableInDataView is not an override: it runs a block
 * under background progress for a project.
 */
package com.intellij.jupyter.split.backend.tables

import com.intellij.database.run.ui.table.statisticsPanel.types.ColumnDescriptionStatistics
import com.intellij.database.run.ui.table.statisticsPanel.types.ColumnVisualizationData
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.split.common.tables.RemoteJupyterTableDataProviderApi
import com.intellij.jupyter.split.common.tables.RemoteSortKey
import com.intellij.jupyter.split.common.tables.RemoteTableCommandExecutorId
import com.intellij.jupyter.split.common.tables.RemoteTableDataProviderId
import com.intellij.jupyter.split.common.tables.RemoteTableRawData
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProject
import com.intellij.scientific.tables.api.DSDataFrameInfo
import com.intellij.scientific.tables.api.DataId
import com.intellij.scientific.tables.api.filters.FilterComparisonType
import com.intellij.scientific.tables.api.filters.FilterExpression

internal object RemoteJupyterTableDataProviderImpl : RemoteJupyterTableDataProviderApi {
  override suspend fun getFilteringCommand(
    id: RemoteTableDataProviderId,
    tableVariable: String,
    filters: FilterExpression?,
    tableColumnsNumber: Int,
  ): String? {
    // The provider may return null, and that null goes back to the caller as is; null filters are
    // also passed through unchanged.
    return id.tableDataProvider.getFilteringCommand(tableVariable, filters, tableColumnsNumber)
  }

  override suspend fun getSortingCommand(
    id: RemoteTableDataProviderId,
    tableVariable: String,
    sortKeys: List<RemoteSortKey>,
    columns: List<String>,
    indexColumnWidth: Int,
  ): String {
    // Remote sort keys are mapped one by one in list order, so sort priority is kept;
    // indexColumnWidth is passed under the provider's indexColumnsWidth name.
    return id.tableDataProvider.getSortingCommand(
      tableVariable = tableVariable,
      sortKeys = sortKeys.map { it.toSortKey() },
      columns = columns,
      indexColumnsWidth = indexColumnWidth
    )
  }

  override suspend fun loadDynamicTableData(
    id: RemoteTableDataProviderId,
    commandExecutorId: RemoteTableCommandExecutorId,
    dataId: DataId,
    tableVariable: String,
    format: String?,
    start: Int,
    end: Int,
  ): RemoteTableRawData {
    // The executor id is resolved before the provider call; start and end are forwarded without
    // any range check here.
    val commandExecutor = commandExecutorId.toCommandExecutor()
    // with() makes the provider the receiver so that its member functions taking the executor can
    // be called.
    with(id.tableDataProvider) {
      val actualData = loadDynamicTableData(commandExecutor, dataId, tableVariable, format, start, end)
      // The provider's data is wrapped in RemoteTableRawData so it can be returned over the remote
      // API.
      return RemoteTableRawData(actualData)
    }
  }

  override suspend fun loadDynamicTableDataFrameInfo(
    id: RemoteTableDataProviderId,
    commandExecutorId: RemoteTableCommandExecutorId,
    tableVariable: String,
    textTableOutput: String,
  ): DSDataFrameInfo {
    val commandExecutor = commandExecutorId.toCommandExecutor()
    return with(id.tableDataProvider) {
      loadDynamicTableDataFrameInfo(commandExecutor, tableVariable, textTableOutput).copy()
    }

  }

  override suspend fun parseStaticTableToTableData(
    id: RemoteTableDataProviderId,
    dataId: DataId,
    table: String,
  ): RemoteTableRawData {
    with(id.tableDataProvider) {
      return RemoteTableRawData(parseStaticTableToTableData(dataId, table))
    }
  }

  override suspend fun parseStaticTableToFrameInfo(
    id: RemoteTableDataProviderId,
    text: String,
  ): DSDataFrameInfo {
    with(id.tableDataProvider) {
      return parseStaticTableToFrameInfo(text)
    }
  }

  /**
   * Returns the provider's answer as is; this method does no work of its own.
   */
  override suspend fun isFallbackToStaticTableSupported(id: RemoteTableDataProviderId): Boolean {
    with(id.tableDataProvider) {
      return isFallbackToStaticTableSupported()
    }
  }

  override suspend fun getSupportedFilterComparisonTypes(id: RemoteTableDataProviderId): List<FilterComparisonType> {
    with(id.tableDataProvider) {
      return getSupportedFilterComparisonTypes()
    }
  }

  override suspend fun getTableTableVisualizationData(
    id: RemoteTableDataProviderId,
    commandExecutorId: RemoteTableCommandExecutorId,
    tableVariable: String,
    columnTypes: List<String>,
  ): List<ColumnVisualizationData>? {
    with(id.tableDataProvider) {
      // Returns null when the provider returns nothing or the result has no visualization data;
      // otherwise getValue() takes out the column list.
      return getTableVisualizationData(commandExecutorId.toCommandExecutor(), tableVariable, columnTypes)?.tableVisualizationData?.getValue()
    }
  }

  override suspend fun getTableTableStatisticsData(
    id: RemoteTableDataProviderId,
    commandExecutorId: RemoteTableCommandExecutorId,
    tableVariable: String,
    rows: Int,
  ): List<ColumnDescriptionStatistics>? {
    with(id.tableDataProvider) {
      // Same null handling as the visualization call; rows is passed to the provider unchanged.
      return getTableStatisticsData(commandExecutorId.toCommandExecutor(), tableVariable, rows)?.tableStatisticsData?.getValue()
    }
  }

  suspend fun openDSTableInDataView(
    projectId: ProjectId,
    initialTableExpression: String,
  ) {
    // The project is found from its id before the block is handed to withBackgroundProgress with a
    // bundle-localized title.
    val project = projectId.findProject()

    withBackgroundProgress(project, JupyterBundle.message("progress.title.open.in.data.view.table.data"),
                           RemoteJupyterTableDataProviderImplOpenDSTableInDataViewClosure2(project, initialTableExpression))
  }
}
