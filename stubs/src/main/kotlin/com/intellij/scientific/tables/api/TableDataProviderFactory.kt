// Stand-in for the host tables plug-in's factory of table data providers, filled by the language plug-ins' extensions.
package com.intellij.scientific.tables.api

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface TableDataProviderFactory {
  fun createTableDataProvider(project: Project, type: DSTableDataType, text: DSTableText): DSTableDataProvider?

  companion object {
    val EP_NAME: ExtensionPointName<TableDataProviderFactory> = ExtensionPointName.create("com.intellij.scientific.tables.tableDataProviderFactory")

    fun getTableDataProvider(project: Project, type: DSTableDataType, text: DSTableText): DSTableDataProvider =
      EP_NAME.extensionList.firstNotNullOfOrNull { it.createTableDataProvider(project, type, text) }
      ?: throw UnsupportedOperationException("stand-in host: no table data provider for ${type.name}")
  }
}
