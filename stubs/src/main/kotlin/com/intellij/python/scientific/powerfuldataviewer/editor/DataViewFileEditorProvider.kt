// Stand-in for the host Python data viewer's editor provider: a data view file opens as a table of the value's rows, which load in
// the background through the file's frame accessor (the table commands DF_INFO, then SLICE of all rows, answered as JSON by the helpers).
package com.intellij.python.scientific.powerfuldataviewer.editor

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.impl.JComponentFileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.debugger.pydev.tables.PyDevCommandParameters
import com.jetbrains.python.tables.TableCommandType
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.SwingUtilities
import javax.swing.table.DefaultTableModel

class DataViewFileEditorProvider : FileEditorProvider {
  override fun accept(project: Project, file: VirtualFile): Boolean = file is DataViewVirtualFile

  override fun createEditor(project: Project, file: VirtualFile): FileEditor {
    val model = DefaultTableModel()
    val dataView = file as DataViewVirtualFile
    ApplicationManager.getApplication().executeOnPooledThread {
      try {
        val accessor = dataView.frameAccessor
        val rows = ObjectMapper().readTree(accessor.execTableCommand(dataView.valueName, TableCommandType.DF_INFO, null))["rows"].asInt()
        val slice = ObjectMapper().readTree(accessor.execTableCommand(dataView.valueName, TableCommandType.SLICE, PyDevCommandParameters(0, rows, null)))
        val columns = slice["schema"]["fields"].map { it["name"].asText() }
        val data = slice["data"].map { row -> columns.map { row[it]?.asText() ?: "" }.toTypedArray<Any>() }.toTypedArray()
        SwingUtilities.invokeLater { model.setDataVector(data, columns.toTypedArray<Any>()) }
      }
      catch (e: Exception) {
        Logger.getInstance(DataViewFileEditorProvider::class.java).warn("Can't load ${dataView.valueName}", e)
      }
    }
    return JComponentFileEditor(file, JScrollPane(JTable(model)))
  }

  override fun getEditorTypeId(): String = "DataViewEditor"
}
