// Stand-in for the host tables plug-in's project registry of the tables shown from outputs.
package com.intellij.scientific.tables

import com.intellij.openapi.project.Project
import com.intellij.scientific.tables.api.DSTableCommandExecutor
import com.intellij.scientific.tables.api.DSTableOutputData
import com.intellij.scientific.tables.api.DisposableDSPanelInfo
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class DSTableDataManager {
  class TableData(val commandExecutor: DSTableCommandExecutor, val outputData: DSTableOutputData, val panelInfo: DisposableDSPanelInfo,
                  val isDynamicTable: Boolean) {
    var dimensionText: String? = null
  }

  val tables: MutableMap<DataId, TableData> = ConcurrentHashMap()

  fun addNewTableData(project: Project, commandExecutor: DSTableCommandExecutor, outputData: DSTableOutputData,
                      panelInfo: DisposableDSPanelInfo, isDynamicTable: Boolean): DataId {
    val id = DataId(UUID.randomUUID().toString())
    tables[id] = TableData(commandExecutor, outputData, panelInfo, isDynamicTable)
    return id
  }

  fun getDimensionText(dataId: DataId): String? = tables[dataId]?.dimensionText

  fun removeData(dataId: DataId) {
    tables.remove(dataId)?.panelInfo?.dispose()
  }

  companion object {
    private val instances = ConcurrentHashMap<Project, DSTableDataManager>()
    fun getInstance(project: Project): DSTableDataManager = instances.computeIfAbsent(project) { DSTableDataManager() }
  }
}
