/*
 * Converts the selected notebook cells to the one Jupyter cell type each subclass passes in, such
 * as code or markdown. The updater is built once per instance through createActionUpdater, which
 * adds isEnabledAndVisible as the enable and visibility check, and update runs it on the UI
 * thread. actionPerformed finds the editor, its cell lines and the selection. It then converts the
 * cells inside one named write command and switches to command mode when the target is markdown.
 */
package com.intellij.jupyter.core.core.impl.actions.convert

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.NotebookCellConverter
import com.intellij.jupyter.core.core.impl.actions.getJupyterActionUpdater
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider.Util.getJupyterCellType
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.core.jupyter.lang.JupyterLangData
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.setMode
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.notebooks.visualization.context.NotebookDataContext.getNotebookEditor
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.util.text.Strings
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

sealed class NotebookConvertCellAction(
    private val jupyterCellType: JupyterCellType,
    private val popupPresentationTextKey: String,
) : DumbAwareAction(), JupyterEditorAction {
  /**
   * Created during construction, so the enable and visibility check comes from whatever
   * createActionUpdater returns for the concrete subclass.
   */
  private val actionUpdater = createActionUpdater()

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

  /**
   * Runs the updater's checks first; only in popup menus is the text then replaced by the bundle
   * message for popupPresentationTextKey.
   */
  final override fun update(event: AnActionEvent) = actionUpdater.update(this, event) {
    if (event.place == ActionPlaces.POPUP) {
      event.presentation.text = JupyterBundle.message(popupPresentationTextKey)
    }
  }

  /**
   * Returns false when any precondition is missing: a Jupyter editor, cell selection support,
   * permission to change cell types, or language data for the target type in this notebook file.
   */
  private fun isEnabledAndVisible(event: AnActionEvent): Boolean {
    val editor = event.dataContext.getJupyterEditor() ?: return false
    if (!editor.hasCellSelectionModelSupport)
      return false
    val cellLinesEdit = NotebookCellLinesEditHelper.getOrNull(editor)
    // Comparing with true makes a missing edit helper count the same as a refusal.
    if (cellLinesEdit?.isChangingCellTypeAllowed() != true)
      return false
    val cellType = JupyterLangData.getDataByJupyterCellType(editor.notebookFile, jupyterCellType) ?: return false
    // The non-null assertion relies on hasCellSelectionModelSupport having been checked above.
    val selectedCells = editor.cellSelectionModel!!.selectedCells
    // at least one selected cell must be of another type; visualization cells are never converted
    return selectedCells.any {
      it.getJupyterCellType() != cellType.jupyterCellType && it.getJupyterCellType() != JupyterCellType.VISUALIZATION
    }
  }

  override fun actionPerformed(event: AnActionEvent) {
    val editor = event.dataContext.getNotebookEditor() ?: return
    if (!editor.hasCellSelectionModelSupport)
      return
    val cellLines = NotebookCellLines.get(editor)
    val selection = editor.cellSelectionModel ?: return

    val actionName = JupyterBundle.message("convert.cell.command.name", makeName(jupyterCellType))

    val project = event.project ?: return
    // All cells are converted in one command, so a single undo step restores them.
    WriteCommandAction.writeCommandAction(project).withName(actionName).run<Throwable> {
      // The language data is looked up again inside the command; if it is missing, the command
      // changes nothing.
      val cellType = JupyterLangData.getDataByJupyterCellType(editor.notebookFile, jupyterCellType) ?: return@run
      NotebookCellConverter.convertCells(editor, cellLines, selection, cellType)
      if (cellType.cellType == NotebookCellLines.CellType.MARKDOWN) {
        editor.setMode(NotebookEditorMode.COMMAND)
      }
    }
  }

  /**
   * Subclasses may override this to replace the check that is derived from the shared Jupyter
   * updater.
   */
  open fun createActionUpdater(): JupyterActonUpdater {
    return getJupyterActionUpdater().derive {
      addEnabledAndVisibleProvider { _, event -> isEnabledAndVisible(event) }
    }
  }

  companion object {

    /**
     * Lowercases the enum name and capitalizes it, so VISUALIZATION becomes "Visualization".
     */
    fun makeName(cellType: JupyterCellType) : String{
      return Strings.capitalize(cellType.name.lowercase())
    }

  }
}
