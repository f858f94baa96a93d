/*
 * Builds the "insert data input" menu anew on each `getChildren` call. The menu has a files header
 * with one entry per contributed file, then one separator per connection followed by that
 * connection's tables. A final separator leads to the entry that lets the user pick a file. The
 * group is shown and enabled only in DataSpell, and its update runs on a background thread.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.ide.actions.NonEmptyActionGroup
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.project.DumbAware
import com.intellij.util.PlatformUtils

/**
 * The private constructor makes `Below` the only possible subclass.
 */
internal sealed class NotebookInsertDataInputCellChooserGroup private constructor() : NonEmptyActionGroup(), DumbAware {
  internal class Below : NotebookInsertDataInputCellChooserGroup()

  init {
    templatePresentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
  }

  override fun getChildren(e: AnActionEvent?): Array<AnAction> {
    // Without an event or project the group gets no children at all, not even the trailing
    // choose-file entry.
    e ?: return arrayOf()
    val project = e.getData(PlatformDataKeys.PROJECT) ?: return arrayOf()

    val actions = mutableListOf<AnAction>()

    actions.add(Separator.create(JupyterBundle.message("jupyter.data.input.toolbar.text.files")))

    val providers = JupyterDataInputValuesContributorExtensionPoint.EP_NAME.extensionList

    // Files from all contributors are concatenated in extension order; the same file from two
    // providers yields two entries.
    val files = providers.flatMap { it.getFiles(project) }
    for (file in files) {
      actions.add(NotebookInsertDataInputCellAndSetFileAction(file))
    }

    val tables = providers.flatMap { it.getTables(project) }

    // One separator per connection, followed by its tables
    tables.groupBy { it.connectionName }.forEach { (connection, tables) ->
      actions.add(Separator.create(connection))
      for (table in tables) {
        actions.add(NotebookInsertDataInputCellAndSetTableAction(table))
      }
    }

    actions.add(Separator.getInstance())
    actions.add(NotebookSelectFileAndInsertDataInputCellAction())

    return actions.toTypedArray()
  }

  override fun update(e: AnActionEvent) {
    super.update(e)
    // The result of super is combined with the DataSpell check, so this check can only hide or
    // disable the group, never re-enable it.
    e.presentation.isEnabled = e.presentation.isEnabled && PlatformUtils.isDataSpell()
    e.presentation.isVisible = e.presentation.isVisible && PlatformUtils.isDataSpell()
    e.presentation.text = JupyterBundle.message("action.NotebookInsertDataInputCellAction.text")
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
