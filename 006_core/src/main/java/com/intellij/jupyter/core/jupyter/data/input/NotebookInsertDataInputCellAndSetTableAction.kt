/*
 * Inserts a data-input cell bound to one database table and presents that table as a menu entry.
 * After the base insertion, the new cell is found by the interval's ordinal and receives the
 * table's data source id, object path and name. The entry shows the table name, with the schema
 * name as secondary text.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.editor.impl.EditorImpl

internal class NotebookInsertDataInputCellAndSetTableAction(private val table: JupyterDataInputValuesContributorExtensionPoint.TableInfo) : NotebookInsertDataInputCellAction() {
  override fun onCellInserted(editor: EditorImpl, interval: NotebookCellLines.Interval) {
    super.onCellInserted(editor, interval)

    // If the notebook model or cell cannot be found, no table info is written and the inserted
    // cell is left as is.
    val cell = editor.getNotebookFileOrNull()?.notebookOrNull?.getCell(interval.ordinal) ?: return
    setTableInfo(cell, table.dataSourceUniqueId, table.tableObjectPath, table.tableName)
  }

  override fun createActionUpdater(): JupyterActonUpdater = super.createActionUpdater().derive {
    addVisualCustomizer { action, event ->
      event.presentation.setText(table.tableName, false)
      event.presentation.icon = JupyterCoreIcons.ImportDataCell
      event.presentation.putClientProperty(ActionUtil.SECONDARY_TEXT, table.schemaName)
    }
  }
}
