// Stand-in for the host tables plug-in's description of a data frame, as a provider reads it from a table text.
package com.intellij.scientific.tables.api

import kotlinx.serialization.Serializable

@Serializable
data class DSDataFrameInfo(val text: String, val columnTypes: List<String?> = emptyList(), val tableType: DSTableDataType? = null)
