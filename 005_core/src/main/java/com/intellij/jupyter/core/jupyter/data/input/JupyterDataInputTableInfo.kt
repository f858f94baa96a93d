/*
 * Reads and writes the data-input table metadata stored on one notebook cell, delegating to the
 * cell's setTableInfo and dataInputTableMetadata.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell

class JupyterDataInputTableInfo(
  private val cell: JupyterCell
) {

  fun setTableInfo(tableObjectPath: String, tableName: String, dataSourceUniqueId: String) {
    // The cell expects the data source id first, so the arguments are reordered here.
    cell.setTableInfo(dataSourceUniqueId, tableObjectPath, tableName)
  }

  fun getTableName(): String? {
    val tableInfo = cell.dataInputTableMetadata
    return tableInfo?.tableName
  }

  fun hasData(): Boolean {
    // True only when the metadata exists and its path, source id and name are all non-null.
    return cell.dataInputTableMetadata != null &&
    cell.dataInputTableMetadata?.tableObjectPath != null &&
    cell.dataInputTableMetadata?.dataSourceUniqueId != null &&
    cell.dataInputTableMetadata?.tableName != null
  }
}
