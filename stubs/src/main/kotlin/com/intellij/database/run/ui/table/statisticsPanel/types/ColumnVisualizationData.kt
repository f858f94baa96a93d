// Stand-in for the host database plug-in's data for the small chart of one table column.
package com.intellij.database.run.ui.table.statisticsPanel.types

import kotlinx.serialization.Serializable

@Serializable
data class ColumnVisualizationData(val columnName: String, val values: List<String>)
