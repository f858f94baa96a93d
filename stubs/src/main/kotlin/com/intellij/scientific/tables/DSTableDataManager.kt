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

    /** The table component shown for the data, whose retriever the table's actions read. */
    val dsTable: com.intellij.scientific.tables.panel.DSTable by lazy { com.intellij.scientific.tables.panel.DSTable(OutputTableDataRetriever(this)) }

    /** The table's column names and rows, read as the host's table reads a static table: data resource JSON (schema fields, data rows). */
    val columnNames: List<String> by lazy { table["schema"]?.get("fields")?.map { it["name"].asText() }.orEmpty() }
    val rows: List<List<String>> by lazy {
      table["data"]?.map { row -> columnNames.map { name -> row[name]?.let { if (it.isNull) "" else it.asText() } ?: "" } }.orEmpty()
    }
    private val table: com.fasterxml.jackson.databind.JsonNode by lazy { com.fasterxml.jackson.databind.ObjectMapper().readTree(outputData.data) }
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
