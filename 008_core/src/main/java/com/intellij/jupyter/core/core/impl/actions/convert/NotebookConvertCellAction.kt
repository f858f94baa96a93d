/*
 * Provides the base for actions that turn the selected notebook cells into one fixed Jupyter cell
 * type. update resolves the target type's language data for the notebook file and checks that the
 * edit helper allows type changes. actionPerformed resolves the same data again inside a write
 * command and passes it to NotebookCellLinesActionUtil.convertCells. Being sealed, it can only be
 * subclassed within its own package and module.
 */
package com.intellij.jupyter.core.core.impl.actions.convert

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.core.jupyter.lang.JupyterLangData
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.setMode
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.context.NotebookDataContext.notebookEditor
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.util.text.Strings
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import com.intellij.jupyter.core.core.JupyterCellTypeProvider

sealed class NotebookConvertCellAction protected constructor(
  private val jupyterCellType: JupyterCellType,
  private val popupPresentationTextKey: String
) : DumbAwareAction(), JupyterEditorAction {
  /**
   * update reads editor and selection state, so it is scheduled on the event dispatch thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = isEnabledAndVisible(e)

    // Only popup menus get the short type label from the bundle key; other places keep the
    // action's registered text.
    if (e.place == ActionPlaces.POPUP) {
      e.presentation.text = JupyterBundle.message(popupPresentationTextKey)
    }
  }

  // enabled when at least one selected cell has a type other than the target one
  private fun isEnabledAndVisible(event: AnActionEvent): Boolean {
    val editor = event.dataContext.getJupyterEditor() ?: return false
    if (!editor.hasCellSelectionModelSupport) return false
    // A missing helper gives null, and != true treats that like false, so the action is hidden.
    if (NotebookCellLinesEditHelper.get(editor)?.isChangingCellTypeAllowed() != true) return false
    // Null when the notebook's language has no data for the target type, which hides the action.
    val cellTypeData = JupyterLangData.getDataByJupyterCellType(editor.notebookFile, JupyterCellTypeProvider.providerByType(jupyterCellType)) ?: return false
    // Reads each cell's type through JupyterCellLinesProvider.Util; a selection of only markdown
    // cells disables the markdown conversion.
    return editor.cellSelectionModel!!.selectedCells.any { cell ->
      with(JupyterCellLinesProvider.Util) { cell.jupyterCellType } != cellTypeData.jupyterCellType
    }
  }

  override fun actionPerformed(event: AnActionEvent) {
    // Each missing piece (an editor with selection support, a selection model, a project) ends the
    // action before any write happens.
    val editor = event.dataContext.notebookEditor?.takeIf(Editor::hasCellSelectionModelSupport) ?: return
    var cellLines = NotebookCellLines.get(editor)

    val cellSelection = editor.cellSelectionModel ?: return

    // makeName turns the enum name into the label shown for the command, e.g. MARKDOWN becomes
    // Markdown.
    val actionName = JupyterBundle.message("convert.cell.command.name", makeName(jupyterCellType))
    val project = event.project ?: return
    WriteCommandAction.writeCommandAction(project).withName(actionName).run<Throwable> r@{
      // Resolved again inside the command; if it is null, return@r leaves the lambda and the
      // command makes no edit.
      val cellType = JupyterLangData.getDataByJupyterCellType(editor.notebookFile, JupyterCellTypeProvider.providerByType(jupyterCellType)) ?: return@r
      NotebookCellLinesActionUtil.convertCells(editor, cellLines, cellSelection, cellType)

      // After converting to markdown the editor is switched to command mode.
      if (cellType.cellType == NotebookCellLines.CellType.MARKDOWN) {
        editor.setMode(NotebookEditorMode.COMMAND)
      }
    }
  }

  companion object {
    /**
     * Lowercases the whole enum name and then capitalizes its first letter: SQL gives Sql, and
     * CODE gives Code.
     */
    fun makeName(cellType: JupyterCellType): String = Strings.capitalize(cellType.name.lowercase())
  }
}
