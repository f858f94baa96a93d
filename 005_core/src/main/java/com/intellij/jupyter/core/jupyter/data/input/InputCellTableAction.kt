/*
 * Offers one database table as the source of a data-input cell. Choosing it stores the table's
 * data source id, object path and name in the cell, and the schema name appears as secondary text.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.util.text.StringUtil

internal class InputCellTableAction(
  val tableInfo: JupyterDataInputValuesContributorExtensionPoint.TableInfo,
  val cell: JupyterCell,
  private val editor: Editor,
) : DumbAwareAction(StringUtil.escapeMnemonics(tableInfo.tableName), null, JupyterCoreIcons.ImportDataCell) {
  /**
   * Does nothing when the event carries no project.
   */
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // The change is wrapped in a command bound to the editor's document, so it forms one undo step
    // in that document.
    CommandProcessor.getInstance().executeCommand(
      project,
      {
        tableInfo.run {
          cell.setTableInfoUndoable(
            dataSourceUniqueId, tableObjectPath, tableName, project, editor.document
          )
        }
      },
      null,
      null,
      editor.document
    )
  }

  override fun update(e: AnActionEvent) {
    e.presentation.putClientProperty(ActionUtil.SECONDARY_TEXT, tableInfo.schemaName)
  }

  /**
   * The update only reads a schema name, so it runs off the UI thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }
}
