/*
 * Inserts a data input cell pre-bound to a database table described by a TableInfo. After the base
 * action applies default metadata, the cell receives the table's data source id, object path and
 * name. The menu entry shows the table name, a data cell icon and the schema name as secondary
 * text.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.editor.impl.EditorImpl

internal class NotebookInsertDataInputCellAndSetTableAction(
  private val table: JupyterDataInputValuesContributorExtensionPoint.TableInfo
) : NotebookInsertDataInputCellAction() {
  override fun onCellInserted(editor: EditorImpl, interval: NotebookCellLines.Interval) {
    super.onCellInserted(editor, interval)
    // Runs after super, so the table info is written onto a cell that already carries default
    // metadata; a missing cell is skipped.
    editor.notebookFileOrNull?.notebookOrNull?.getCell(interval.ordinal)?.also { cell ->
      cell.setTableInfo(table.dataSourceUniqueId, table.tableObjectPath, table.tableName)
    }
  }

  override fun createActionUpdater(): JupyterActonUpdater {
    return super.createActionUpdater()
      .derive {
        addVisualCustomizer { _, event ->
          event.presentation.setText(table.tableName, false)
          event.presentation.icon = JupyterCoreIcons.ImportDataCell
          event.presentation.putClientProperty(ActionUtil.SECONDARY_TEXT, table.schemaName)
        }
      }
  }
}
