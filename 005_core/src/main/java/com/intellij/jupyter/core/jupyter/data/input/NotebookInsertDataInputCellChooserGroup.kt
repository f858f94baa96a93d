/*
 * Builds, per opening, the popup of choices for inserting a data input cell, shown only in
 * DataSpell. Children are computed from the event's project: a files header with one action per
 * file from every registered contributor, then one separator per connection name followed by its
 * tables, then a plain separator and an action that lets the user pick a file.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.project.DumbAware
import com.intellij.util.PlatformUtils

sealed class NotebookInsertDataInputCellChooserGroup : DefaultActionGroup(), DumbAware {
  init {
    // Makes the group's text appear next to its icon when placed on a toolbar.
    templatePresentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
  }

  class Below : NotebookInsertDataInputCellChooserGroup()

  override fun getChildren(e: AnActionEvent?): Array<out AnAction> {
    /**
     * Without an event or project the popup is empty, so even the files header is omitted.
     */
    e ?: return arrayOf<AnAction>()
    val actions = mutableListOf<AnAction>()
    val project = e.getData(PlatformDataKeys.PROJECT) ?: return arrayOf<AnAction>()
    actions.add(Separator.create(JupyterBundle.message("jupyter.data.input.toolbar.text.files")))
    JupyterDataInputValuesContributorExtensionPoint.EP_NAME.extensionList.flatMap { it.getFiles(project) }.forEach {
      actions.add(NotebookInsertDataInputCellAndSetFileAction(it))
    }

    val tables = JupyterDataInputValuesContributorExtensionPoint.EP_NAME.extensionList.flatMap { it.getTables(project) }
    /**
     * groupBy keeps first-seen order, so tables from connections A, B, A yield section A with two
     * tables, then section B with one.
     */
    tables.groupBy { it.connectionName }.forEach { (connectionName, tables) ->
      actions.add(Separator.create(connectionName)) // the connection name is shown as is, not localized
      tables.forEach { table ->
        actions.add(NotebookInsertDataInputCellAndSetTableAction(table))
      }
    }
    actions.add(Separator.getInstance())
    actions.add(NotebookSelectFileAndInsertDataInputCellAction())
    return actions.toTypedArray()
  }

  override fun update(e: AnActionEvent) {
    super.update(e)
    // The group is hidden and disabled in every IDE other than DataSpell.
    e.presentation.setEnabledAndVisible(PlatformUtils.isDataSpell())
    e.presentation.text = JupyterBundle.message("action.NotebookInsertDataInputCellAction.text")
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    // Update runs off the UI thread, so update must only set presentation state.
    return ActionUpdateThread.BGT
  }
}
