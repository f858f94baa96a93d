/*
 * Implements an editor action that inserts a new empty cell of a fixed type, with an optional
 * custom header, above or below the selected notebook cell. actionPerformed gets the anchor
 * interval through getInterval and hands the document edit to insertCell. Its callback switches
 * the editor to edit mode, unrenders markdown, selects the new cell and scrolls to it. Enablement
 * comes from an updater that createActionUpdater builds once and update applies.
 */
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.featureStatistics.FeatureUsageTracker
import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesEditorUtils.scrollTo
import com.intellij.jupyter.core.core.impl.actions.RequiresCellViewUpdate
import com.intellij.jupyter.core.core.impl.actions.getJupyterActionUpdater
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.jupyter.core.jupyter.helper.setMarkdownRendered
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.setMode
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.DumbAwareAction

open class NotebookInsertCell(
  protected open val direction: ActionDestination,
  protected open val cellType: NotebookCellLines.CellType,
  protected open val customHeader: String? = null,
) : DumbAwareAction(),
    JupyterEditorAction,
    RequiresCellViewUpdate,
    ActionRemoteBehaviorSpecification.Frontend {

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  /**
   * Created once when the instance is constructed and reused by every update call.
   */
  private val actionUpdater: JupyterActonUpdater = createActionUpdater()

  final override fun update(event: AnActionEvent) {
    actionUpdater.update(this, event)
  }

  override fun actionPerformed(event: AnActionEvent) {
    NotebookCellLinesActionUtil.withCellLinesAndSelection(event) { editor, _, cellSelection ->
      val interval = getInterval(event) ?: return
      val ordinal = interval.ordinal
      insertCell(event, interval, direction, cellType, customHeader) { insertedCellInterval ->
        onCellInserted(editor, insertedCellInterval)
        editor.setMode(NotebookEditorMode.EDIT)

        // Looked up by the new cell's ordinal; if there is no inlay manager or no cell at that
        // ordinal, the markdown-rendered reset is skipped.
        val cell = NotebookCellInlayManager.get(editor)?.getCell(insertedCellInterval.ordinal)
        if (cell != null) {
          cell.setMarkdownRendered(false)
        }

        cellSelection.selectSingleCell(insertedCellInterval)
        editor.scrollTo(insertedCellInterval.lines.first, ScrollType.MAKE_VISIBLE)
      }

      // ordinal was read before the insert, so cells 0 and 1 are refreshed only when the anchor
      // was the first cell, whichever direction was used.
      if (ordinal == 0) {
        editor.updateAffectedCells(listOf(0, 1))
      }

      FeatureUsageTracker.getInstance().triggerFeatureUsed("jupyter.add.cell")
    }
  }

  /**
   * Called right after the new cell has been inserted, before it is switched to edit mode and selected.
   */
  protected open fun onCellInserted(editor: EditorImpl, interval: NotebookCellLines.Interval) { }

  /**
   * The default anchor is the selected cell from the data context; a null result makes
   * actionPerformed do nothing, including skipping usage tracking.
   */
  protected open fun getInterval(event: AnActionEvent): NotebookCellLines.Interval? {
    return NotebookDataContext.getSelectedCellInterval(event.dataContext)
  }

  open fun createActionUpdater(): JupyterActonUpdater {
    return getJupyterActionUpdater().derive {
      addEnabledAndVisibleProvider { _, event ->
        NotebookDataContext.getNotebookEditor(event.dataContext)?.takeIf {
          // Enabled and visible only when the editor supports cell selection and makeCell yields
          // text for this cellType and customHeader, the same call insertCell relies on, so the
          // action is hidden wherever that call would abort the insert.
          it.hasCellSelectionModelSupport &&
          NotebookCellLinesEditHelper.getOrNull(it)?.makeCell("", cellType, customHeader) != null
        } != null
      }
    }
  }
}
