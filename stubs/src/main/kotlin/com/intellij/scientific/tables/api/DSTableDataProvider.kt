// Stand-in for the host tables plug-in's provider of a kind of table data: the commands and parsing for tables of that kind.
package com.intellij.scientific.tables.api

import com.intellij.database.run.ui.table.statisticsPanel.types.ColumnDescriptionStatistics
import com.intellij.database.run.ui.table.statisticsPanel.types.ColumnVisualizationData
import com.intellij.scientific.tables.api.filters.FilterComparisonType
import com.intellij.scientific.tables.api.filters.FilterExpression
import javax.swing.RowSorter

/**
 * Declares what a provider of one kind of table data offers: the filter and sort commands, loading
 * of session and static tables, and statistics. Computed only returns the value it was built with.
 */
interface DSTableDataProvider {
  /** A value computed by the provider, read with getValue(). */
  class Computed<T>(private val value: T) {
    fun getValue(): T = value
  }

  class TableVisualizationData(val tableVisualizationData: Computed<List<ColumnVisualizationData>>?)
  class TableStatisticsData(val tableStatisticsData: Computed<List<ColumnDescriptionStatistics>>?)

  fun getFilteringCommand(tableVariable: String, filters: FilterExpression?, tableColumnsNumber: Int): String?
  fun getSortingCommand(tableVariable: String, sortKeys: List<RowSorter.SortKey>, columns: List<String>, indexColumnsWidth: Int): String
  suspend fun loadDynamicTableData(commandExecutor: DSTableCommandExecutor, dataId: DataId, tableVariable: String, format: String?, start: Int, end: Int): DSTableRawData
  suspend fun loadDynamicTableDataFrameInfo(commandExecutor: DSTableCommandExecutor, tableVariable: String, textTableOutput: String): DSDataFrameInfo
  fun parseStaticTableToTableData(dataId: DataId, table: String): DSTableRawData
  fun parseStaticTableToFrameInfo(text: String): DSDataFrameInfo
  fun isFallbackToStaticTableSupported(): Boolean
  fun getSupportedFilterComparisonTypes(): List<FilterComparisonType>
  suspend fun getTableVisualizationData(commandExecutor: DSTableCommandExecutor, tableVariable: String, columnTypes: List<String>): TableVisualizationData?
  suspend fun getTableStatisticsData(commandExecutor: DSTableCommandExecutor, tableVariable: String, rows: Int): TableStatisticsData?
}
