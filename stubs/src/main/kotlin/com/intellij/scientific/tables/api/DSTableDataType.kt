// Stand-in for the host tables plug-in's kind of table data (the name of the data's format).
package com.intellij.scientific.tables.api

import kotlinx.serialization.Serializable

@Serializable
data class DSTableDataType(val name: String) {
  companion object {
    val KOTLIN_DATAFRAME: DSTableDataType = DSTableDataType("KOTLIN_DATAFRAME")
    val EXTERNAL: DSTableDataType = DSTableDataType("EXTERNAL")
  }
}
