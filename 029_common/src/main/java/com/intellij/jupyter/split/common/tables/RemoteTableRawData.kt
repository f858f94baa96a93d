/*
 * Carries a table's id and columns in serializable form, converting back to DSTableRawData with
 * every cell kept as a string.
 */
package com.intellij.jupyter.split.common.tables

import com.intellij.scientific.tables.api.DSTableRawData
import com.intellij.scientific.tables.api.DataId
import kotlinx.serialization.Serializable

@Serializable
data class RemoteTableRawData(val id: DataId, val cols: List<List<String>>? = null) {
  /**
   * Each cell becomes its toString() text, and null columns stay null.
   */
  constructor(tableRawData: DSTableRawData) : this(tableRawData.id, tableRawData.cols?.map { column ->
    column.map { it.toString() }
  })
  
  fun toTableRawData(): DSTableRawData {
    return DSTableRawData(id, cols)
  }
}
