/*
 * Inserts an empty notebook cell of a configured type next to the selected cell, or at the cell
 * count when nothing is selected. actionPerformed gets the cell text from the editor's edit
 * helper, works out a target ordinal and hands it to addNewCell. The addNewCell callback then
 * selects the new cell and scrolls to it. Subclasses can fix the direction, switch to edit mode or
 * hook onCellInserted. The updater calls makeCell the same way, so the action is disabled wherever
 * no cell text can be made.
 */
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.featureStatistics.FeatureUsageTracker
import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.jupyterActionUpdater
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesEditorUtils
import com.intellij.jupyter.core.core.impl.actions.RequiresCellViewUpdate
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.jupyter.core.jupyter.helper.markdownRendered
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.setMode
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.DumbAwareAction

open class NotebookInsertCellAction(
  protected open val cellType: NotebookCellLines.CellType,
  protected open val customHeader: String? = null,
) : DumbAwareAction(), JupyterEditorAction, RequiresCellViewUpdate, ActionRemoteBehaviorSpecification.Frontend {
  /**
   * When non-null, this overrides the above/below choice read from NOTEBOOK_CELL_INSERT_ABOVE.
   */
  protected open val forceInsertDirection: ActionDestination? = null
  protected open val shouldChangeToEditMode: Boolean = false

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  /**
   * Built during construction; because createActionUpdater is open, an override runs before the
   * subclass's own properties are initialized.
   */
  private val actionUpdater = createActionUpdater()

  final override fun update(event: AnActionEvent) =
    actionUpdater.update(this, event).also {
      // The toolbar text flag is copied only when the data context provides SHOW_TEXT.
      event.getData(NotebookDataContext.SHOW_TEXT)?.let {
          showText ->
        event.presentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, showText)
      }
    }

  override fun actionPerformed(event: AnActionEvent) {
    val editor = NotebookDataContext.getNotebookEditor(event.dataContext) ?: return
    if (shouldChangeToEditMode) editor.setMode(NotebookEditorMode.EDIT)

    val inlayManager = NotebookCellInlayManager.get(editor) ?: return
    val cellText = NotebookCellLinesEditHelper.get(editor)?.makeCell(source = "", cellType, customHeader) ?: return
    val currentIntervalOrLast =
      NotebookDataContext.getSelectedCellInterval(event.dataContext)?.ordinal ?: inlayManager.cells.size

    val insertDirection =
      if (event.dataContext.getData(NotebookDataContext.NOTEBOOK_CELL_INSERT_ABOVE) == true) ActionDestination.UP
      else ActionDestination.DOWN

    val direction = forceInsertDirection ?: insertDirection
    // For example, with cell 2 selected, UP inserts at ordinal 2 and pushes that cell down, while
    // DOWN inserts at 3.
    val ordinal = if (direction == ActionDestination.UP) currentIntervalOrLast else currentIntervalOrLast + 1
    addNewCell(event, cellText, ordinal) { interval ->
      onCellInserted(editor, interval)
      // Clears the rendered flag so the new cell opens as editable source.
      inlayManager.getCell(interval.ordinal)?.markdownRendered = false

      val selection = editor.cellSelectionModel
      selection?.selectSingleCell(interval)
      with(NotebookCellLinesEditorUtils) { editor.scrollTo(interval.lines.first, ScrollType.MAKE_VISIBLE) }
    }

    // Runs after the write command and refreshes the cells on both sides of the insertion point,
    // such as ordinals 1 and 2 for an insert at 2.
    updateAffectedCells(editor, listOf(ordinal - 1, ordinal))

    FeatureUsageTracker.getInstance().triggerFeatureUsed("jupyter.add.cell")
  }

  /**
   * No-op hook, called inside the write command before the new cell is selected.
   */
  protected open fun onCellInserted(editor: EditorImpl, interval: NotebookCellLines.Interval) {
  }

  open fun createActionUpdater(): JupyterActonUpdater =
    jupyterActionUpdater.derive {
      addEnabledAndVisibleProvider { action, event ->
        val editor = NotebookDataContext.getNotebookEditor(event.dataContext) ?: return@addEnabledAndVisibleProvider false
        // Requires the same makeCell call as actionPerformed to succeed for this type and header,
        // plus selection model support.
        editor.hasCellSelectionModelSupport &&
        NotebookCellLinesEditHelper.get(editor)?.makeCell("", cellType, customHeader) != null
      }
    }
}
