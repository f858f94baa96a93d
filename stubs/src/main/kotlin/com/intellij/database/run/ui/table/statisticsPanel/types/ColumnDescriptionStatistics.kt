// Stand-in for the host database plug-in's statistics of one table column, as name and text.
package com.intellij.database.run.ui.table.statisticsPanel.types

import kotlinx.serialization.Serializable

@Serializable
data class ColumnDescriptionStatistics(val columnName: String, val text: String)
