/*
 * Moves cell selection and the scroll position in a Jupyter notebook editor for navigation
 * actions. Each entry point finds a target interval, either the visible neighbor of the selected
 * cell or the first or last cell, selects it as the only cell, and then scrolls. Navigation
 * scrolls whenever the cell is not fully inside the viewport, while focusing after a run scrolls
 * only when the cell is entirely off screen. Missing context makes most paths return quietly, but
 * the full-cell path throws if the inlay manager or cell view is absent.
 */
package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.notebooks.visualization.ui.EditorCellView
import com.intellij.notebooks.visualization.ui.notebook
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.impl.EditorImpl
import kotlin.math.max

object JupyterActionHelper {
  fun performSelectCell(dataContext: DataContext, direction: ActionDestination) {
    val nextInterval = getNextInterval(dataContext, direction) ?: return
    selectAndFocusOnInterval(dataContext, nextInterval, direction)
  }
  
  /**
   * Nothing happens when no cell is selected or there is no visible cell below.
   */
  fun focusNextCellAfterRun(dataContext: DataContext) {
    val nextInterval = getNextInterval(dataContext, ActionDestination.DOWN) ?: return
    selectAndFocusOnOneOfThreeScreen(dataContext, nextInterval)
  }
  
  /**
   * The current selection is ignored here; an empty notebook leaves everything unchanged.
   */
  fun focusFirstOrLastCell(dataContext: DataContext, direction: ActionDestination) {
    val editor = dataContext.jupyterEditor ?: return
    val cellLines = NotebookCellLines.get(editor)
    val interval = when (direction) {
      ActionDestination.UP -> cellLines.intervals.firstOrNull()
      ActionDestination.DOWN -> cellLines.intervals.lastOrNull()
    } ?: return
    selectAndFocusOnInterval(dataContext, interval, direction)
  }
  
  fun getNextInterval(dataContext: DataContext, direction: ActionDestination): NotebookCellLines.Interval? {
    val currentInterval = NotebookDataContext.getSelectedCellInterval(dataContext) ?: return null
    return getNextInterval(dataContext, currentInterval, direction)
  }
  
  /**
   * The neighbor is looked up by the interval's ordinal; null results from a missing notebook
   * editor, notebook or neighbor.
   */
  fun getNextInterval(dataContext: DataContext, currentInterval: NotebookCellLines.Interval, direction: ActionDestination): NotebookCellLines.Interval? {
    val notebookEditor = NotebookDataContext.getNotebookEditor(dataContext) ?: return null
    val notebook = notebookEditor.notebook ?: return null
    return when (direction) {
      ActionDestination.UP -> notebook.getNextVisibleCellAbove(currentInterval.ordinal)
      ActionDestination.DOWN -> notebook.getNextVisibleCellBelow(currentInterval.ordinal)
    }?.interval
  }
  
  /**
   * Only the cell input's bounds are checked, and any overlap with the viewport, even partial,
   * leaves the scroll position alone.
   */
  private fun selectAndFocusOnOneOfThreeScreen(dataContext: DataContext, nextInterval: NotebookCellLines.Interval) {
    val editor = dataContext.jupyterEditor ?: return
    val selectionModel = editor.cellSelectionModel ?: return
    // Select the single interval
    selectionModel.selectSingleCell(nextInterval)
    val cellInlayManager = NotebookCellInlayManager.get(editor) ?: return
    val cell = cellInlayManager.getCell(nextInterval.ordinal)
    val cellView = cell.view ?: return
    // Check if anything is needed to be done at all
    val cellBounds = cellView.input.calculateBounds()
    val viewRect = editor.scrollPane.viewport.viewRect
    if (viewRect.intersects(cellBounds)) {
      return
    }
    // The cell is not visible at all, scroll so that its top is 2/3 of the view height from the top
    val newY = cellBounds.y - viewRect.height * 2 / 3
    editor.scrollingModel.scroll(0, newY)
  }
  
  private fun selectAndFocusOnInterval(dataContext: DataContext, nextInterval: NotebookCellLines.Interval, direction: ActionDestination) {
    val editor = dataContext.jupyterEditor ?: return
    val selectionModel = editor.cellSelectionModel ?: return
    selectAndFocusFullCell(selectionModel, nextInterval, editor, direction)
  }
  
  /**
   * Selection comes before scrolling, and the scroll goes through adjustEditorViewportToFitCell,
   * so a missing cell view throws instead of being skipped.
   */
  fun selectAndFocusFullCell(selectionModel: NotebookCellSelectionModel, nextInterval: NotebookCellLines.Interval,
                                     editor: EditorImpl, direction: ActionDestination) {
    selectionModel.selectSingleCell(nextInterval)
    adjustEditorViewportToFitCell(editor, nextInterval.ordinal, direction)
  }
  
  /**
   * Unlike the other lookups, a missing inlay manager or cell view raises IllegalStateException
   * through error.
   */
  private fun adjustEditorViewportToFitCell(editor: EditorImpl, nextIntervalOrdinal: Int, direction: ActionDestination) {
    val cellInlayManager = NotebookCellInlayManager.get(editor) ?: error("Cell Inlays model is not available")
    val cell = cellInlayManager.getCell(nextIntervalOrdinal)
    val cellView = cell.view ?: error("Cell ${nextIntervalOrdinal} view is not available")
    adjustEditorViewToMakeCellVisible(editor, cellView, direction)
  }
  
  /**
   * Nothing scrolls when the whole cell already lies inside the viewport.
   */
  private fun adjustEditorViewToMakeCellVisible(editor: EditorImpl, view: EditorCellView, direction: ActionDestination) {
    val cellBounds = view.calculateBounds()
    val viewRect = editor.scrollPane.viewport.viewRect
    val bounds = view.calculateBounds()
    if (viewRect.contains(cellBounds)) {
      return
    }
    // UP puts the cell top at the viewport top; DOWN puts the cell bottom at the viewport bottom,
    // e.g. viewport 600 and cell at 1000 with height 200 give 1000 - 400 = 600, so the view ends
    // at 1200. A cell taller than the viewport gets max 0 and is top-aligned.
    val y = when (direction) {
      ActionDestination.UP -> bounds.y
      ActionDestination.DOWN -> bounds.y - max(0, (viewRect.height - bounds.height))
    }
    // The current horizontal offset is kept, so only vertical position changes.
    editor.scrollingModel.scroll(editor.scrollingModel.horizontalScrollOffset, y)
  }
}
