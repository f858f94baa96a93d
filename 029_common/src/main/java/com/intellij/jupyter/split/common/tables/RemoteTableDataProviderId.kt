/*
 * Serializable ID of a project and a table data type, turned back into a table data provider
 * through TableDataProviderFactory.
 */
package com.intellij.jupyter.split.common.tables

import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProject
import com.intellij.scientific.tables.api.DSTableDataProvider
import com.intellij.scientific.tables.api.DSTableDataType
import com.intellij.scientific.tables.api.DSTableText
import com.intellij.scientific.tables.api.TableDataProviderFactory
import kotlinx.serialization.Serializable

@Serializable
data class RemoteTableDataProviderId(private val projectId: ProjectId, private val type: DSTableDataType) {
  /**
   * Resolves the project and calls the factory on every read, with a newly constructed DSTableText
   * each time, so no provider is cached.
   */
  val tableDataProvider: DSTableDataProvider get() =
    TableDataProviderFactory.getTableDataProvider(projectId.findProject(), type, DSTableText())
}
