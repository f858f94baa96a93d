// Stand-in for the host tables plug-in's kind of table data (the name of the data's format).
package com.intellij.scientific.tables.api

import kotlinx.serialization.Serializable

@Serializable
data class DSTableDataType(val name: String)
