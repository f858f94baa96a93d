/*
 * These actions convert the selected notebook cells to one target Jupyter cell type, with each
 * subclass supplying that type and a bundle key for the popup text. update delegates to an updater
 * derived from the shared jupyterActionUpdater, which adds the isEnabledAndVisible check. In popup
 * menus it then replaces the text. actionPerformed resolves the target type's data for the
 * notebook file and converts the selection inside one named write command. It switches the editor
 * to command mode when the target is Markdown.
 */
package com.intellij.jupyter.core.core.impl.actions.convert

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.jupyterActionUpdater
import com.intellij.jupyter.core.core.impl.actions.NotebookCellConverter
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider.Util.jupyterCellType
import com.intellij.jupyter.core.jupyter.helper.jupyterEditor
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.lang.JupyterLangData
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.setMode
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.notebooks.visualization.context.NotebookDataContext.notebookEditor
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.util.text.Strings
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

internal sealed class NotebookConvertCellAction(
  private val jupyterCellType: JupyterCellType,
  private val popupPresentationTextKey: String,
) : DumbAwareAction(), JupyterEditorAction {

  override fun getActionUpdateThread() = ActionUpdateThread.EDT
  /**
   * Built once per instance; its provider lambda calls isEnabledAndVisible again on every update.
   */
  private val actionUpdater = createActionUpdater()

  /**
   * Marked final, so subclasses can change enablement only through createActionUpdater.
   */
  final override fun update(event: AnActionEvent) {
    actionUpdater.update(this, event) {
      // Popup menus show a dedicated text
      if (event.place == ActionPlaces.POPUP) {
        event.presentation.text = JupyterBundle.message(popupPresentationTextKey)
      }
    }
  }

  private fun isEnabledAndVisible(event: AnActionEvent): Boolean {
    val editor = event.dataContext.jupyterEditor ?: return false
    if (!editor.hasCellSelectionModelSupport) return false

    // Both a missing edit helper and one that forbids changing cell types disable the action.
    if (NotebookCellLinesEditHelper.getOrNull(editor)?.isChangingCellTypeAllowed != true) return false

    // If no data is returned for this file and target type, the action is hidden.
    val cellTypeData = JupyterLangData.getDataByJupyterCellType(editor.getNotebookFile(), jupyterCellType) ?: return false

    // At least one selected cell has to be convertible to the target type
    return editor.cellSelectionModel!!.selectedCells.any {
      // Cells already of the target type and VISUALIZATION cells do not count. For example, a
      // selection of only target-type cells disables the action, while adding one other
      // convertible cell enables it.
      it.jupyterCellType != cellTypeData.jupyterCellType && it.jupyterCellType != JupyterCellType.VISUALIZATION
    }
  }

  override fun actionPerformed(event: AnActionEvent) {
    // Editors without cell selection support are skipped here, just as isEnabledAndVisible rejects
    // them.
    val editor = event.dataContext.notebookEditor?.let { if (it.hasCellSelectionModelSupport) it else null } ?: return
    val lines = NotebookCellLines.get(editor)
    val cellSelection = editor.cellSelectionModel ?: return
    val actionName = JupyterBundle.message("convert.cell.command.name", makeName(jupyterCellType))

    // Without a project nothing is converted; otherwise the whole conversion runs as one command
    // under the localized name.
    WriteCommandAction.writeCommandAction(event.project ?: return)
      .withName(actionName)
      .run<Throwable> {
        // The lookup is repeated at run time; if it returns null, the command finishes without any
        // change.
        val cellType = JupyterLangData.getDataByJupyterCellType(editor.getNotebookFile(), jupyterCellType) ?: return@run
        NotebookCellConverter.convertCells(editor, lines, cellSelection, cellType)
        if (cellType.cellType == NotebookCellLines.CellType.MARKDOWN) {
          editor.setMode(NotebookEditorMode.COMMAND)
        }
      }
  }

  open fun createActionUpdater(): JupyterActonUpdater = jupyterActionUpdater.derive {
    addEnabledAndVisibleProvider { _, event -> isEnabledAndVisible(event) }
  }

  companion object {
    /**
     * Lowercases the enum name and then capitalizes it, so VISUALIZATION becomes "Visualization".
     */
    fun makeName(cellType: JupyterCellType): String = Strings.capitalize(cellType.name.lowercase())
  }
}
