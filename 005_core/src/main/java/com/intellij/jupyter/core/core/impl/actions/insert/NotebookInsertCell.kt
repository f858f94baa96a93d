/*
 * Inserts a new notebook cell of the configured type next to an anchor cell inside one undoable
 * write command, then switches the editor to edit mode, selects the new cell and scrolls to it.
 * The update step enables the action only when the editor supports cell selection and the edit
 * helper can build text for this cell type. On invocation, getInterval supplies the anchor,
 * makeCell builds the text from initialCellContent and the header, and the direction picks the
 * anchor's ordinal or the one after it as the insertion point.
 */
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.featureStatistics.FeatureUsageTracker
import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.insertCells
import com.intellij.jupyter.core.core.impl.actions.RequiresCellViewUpdate
import com.intellij.jupyter.core.core.impl.actions.scrollTo
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.jupyter.core.jupyter.helper.markdownRendered
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.setMode
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellLines.CellType
import com.intellij.notebooks.visualization.NotebookCellLines.Interval
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.project.DumbAwareAction

/**
 * Action that inserts a new cell of the given type above or below the selected one.
 * Subclasses may override [getInterval] to choose the cell the new one is inserted relative to.
 */
open class NotebookInsertCell(
  protected val direction: ActionDestination,
  protected val cellType: CellType,
  protected val customHeader: String? = null,
  private val initialCellContent: String = "",
  ) : DumbAwareAction(), JupyterEditorAction, RequiresCellViewUpdate, ActionRemoteBehaviorSpecification.Frontend {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(event: AnActionEvent) {
    val editor = NotebookDataContext.getNotebookEditor(event.dataContext)
    // The probe uses empty content, so the action is disabled whenever the helper is missing or
    // returns null for this cell type and header.
    event.presentation.isEnabled =
      editor != null && editor.hasCellSelectionModelSupport && NotebookCellLinesEditHelper.get(
        editor)?.makeCell("", cellType, customHeader) != null
  }

  override fun actionPerformed(event: AnActionEvent) {
    val dataContext = event.dataContext
    val editor = NotebookDataContext.getNotebookEditor(dataContext) ?: return

    if (!editor.hasCellSelectionModelSupport) return

    val lines = NotebookCellLines.get(editor)
    val selectionModel = editor.cellSelectionModel ?: return
    // Every early return here happens before the write command starts, so a missing editor,
    // selection model, interval, cell text or project leaves the document unchanged.
    val selectedCellInterval = getInterval(event) ?: return
    val cellText = NotebookCellLinesEditHelper.get(editor)?.makeCell(initialCellContent, cellType, customHeader) ?: return
    val cellOrdinal = selectedCellInterval.ordinal
    val project = event.project ?: return
    WriteCommandAction.writeCommandAction(project).withName(templateText).run<RuntimeException> {
      // For an anchor at ordinal 3, UP inserts at 3 and pushes the anchor to 4, while DOWN inserts
      // at 4.
      val line = when (direction) {
        ActionDestination.UP -> cellOrdinal
        ActionDestination.DOWN -> cellOrdinal + 1
      }
      // Only the first returned interval is treated as the new cell; if the list is empty, mode,
      // selection and scroll are left as they were.
      val addedCellIntervals = editor.document.insertCells(lines, cellText, line)
      val addedCellInterval = addedCellIntervals.firstOrNull()
      if (addedCellInterval != null) {
        editor.setMode(NotebookEditorMode.EDIT)
        // The inserted cell, in either direction.
        val cell = NotebookCellInlayManager.get(editor)?.getCell(addedCellInterval.ordinal)
        // The flag is cleared on the new cell's view, if one exists, so the cell is not left in
        // its rendered state.
        cell?.let { it.markdownRendered = false }
        selectionModel.selectSingleCell(addedCellInterval)
        editor.scrollTo(addedCellInterval.lines.first(), ScrollType.MAKE_VISIBLE)
      }
    }
    // With the anchor at ordinal 0, either direction changes ordinals 0 and 1: UP puts the new
    // cell at 0 and moves the anchor to 1, and DOWN puts it at 1. This refresh runs after the
    // write command has finished.
    if (cellOrdinal == 0) {
      updateAffectedCells(editor, listOf(0, 1))
    }
    FeatureUsageTracker.getInstance().triggerFeatureUsed("jupyter.add.cell")
  }

  /**
   * Default anchor is the selected cell interval from the data context; subclasses override this
   * to insert relative to a different cell.
   */
  protected open fun getInterval(event: AnActionEvent): Interval? {
    return NotebookDataContext.getSelectedCellInterval(event.dataContext)
  }
}
