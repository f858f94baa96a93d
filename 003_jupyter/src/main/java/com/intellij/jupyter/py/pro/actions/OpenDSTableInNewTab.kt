/*
 * An action that opens a data-science table from the event context in its own editor tab, backed
 * by a data-view virtual file. The update shows it only in DataSpell, for dynamic tables that are
 * not Kotlin or external tables and that will use the powerful table. The companion function
 * builds the virtual file from the table's retriever panel info and a debug value, and returns
 * null if either is missing.
 */
package com.intellij.jupyter.py.pro.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.python.scientific.powerfuldataviewer.editor.DataViewVirtualFile
import com.intellij.scientific.tables.api.DSTableDataType
import com.intellij.scientific.tables.panel.DSTable
import com.intellij.scientific.tables.panel.DS_TABLE_DATA_KEY
import com.intellij.scientific.tables.panel.actions.willUsePowerfulTable
import com.intellij.util.PlatformUtils

class OpenDSTableInNewTab : DumbAwareAction() {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    val table = e.getData(DS_TABLE_DATA_KEY)
    val tableDataRetriever = table?.tableDataRetrieverFromDataSource
    val isDynamicTable = tableDataRetriever?.isDynamicTable ?: false
    // If the retriever is null its type is null, which is not in the list, so this is true; the
    // dynamic check above is then false anyway.
    val isNotKotlinTables = tableDataRetriever?.tableType !in listOf(DSTableDataType.KOTLIN_DATAFRAME, DSTableDataType.EXTERNAL)
    val isDataSpell = PlatformUtils.isDataSpell()
    // All five conditions must hold, and table is checked for null before willUsePowerfulTable is
    // called on it.
    e.presentation.setEnabledAndVisible(isDynamicTable && isDataSpell && isNotKotlinTables && table != null && table.willUsePowerfulTable())
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val table = e.getData(DS_TABLE_DATA_KEY) ?: return
    // Nothing opens if the table has no retriever or no debug value can be created.
    val file = openInTabDataViewVirtualFile(project, table) ?: return
    FileEditorManager.getInstance(project).openEditor(OpenFileDescriptor(project, file), true)
  }

  companion object {
    fun openInTabDataViewVirtualFile(project: Project, table: DSTable): DataViewVirtualFile? {
      val viewer = table.tableDataRetrieverFromDataSource ?: return null
      // Blocks the calling thread until the suspend call finishes, and can be cancelled through
      // the current progress.
      val tableDebugValue = runBlockingMaybeCancellable { table.createTableDebugValue(project) } ?: return null
      val panelInfo = viewer.panelInfo

      return DataViewVirtualFile(
        sourceEditor = panelInfo.editor,
        sourceCellLines = panelInfo.cellLinesIntervalSupplier?.invoke(),
        valueName = tableDebugValue.fullName,
        frameAccessor = tableDebugValue.frameAccessor,
        initialColumnExpression = panelInfo.outputExpression
      )
    }
  }
}
