/*
 * Moves the cell selection in a notebook editor up or down and scrolls the view so the chosen cell
 * can be seen. Each entry point reads the selected interval or the editor from the DataContext. It
 * finds the neighboring visible cell through the notebook, selects only that cell and then
 * scrolls. The run-next path goes through the editor's position keeper, while the other paths
 * scroll the editor directly. Missing editors, selections or neighbors end the call quietly. The
 * scroll step instead throws when the inlay manager or the cell view is missing.
 */
package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.notebooks.visualization.ui.EditorCellView
import com.intellij.notebooks.visualization.ui.getNotebook
import com.intellij.notebooks.visualization.ui.getNotebookEditor
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.impl.EditorImpl
import kotlin.math.max

object JupyterActionHelper {
  fun performSelectCell(dataContext: DataContext, direction: ActionDestination) {
    val interval = getNextInterval(dataContext, direction) ?: return
    selectAndFocusOnInterval(dataContext, interval, direction)
  }

  fun focusNextCellAfterRun(dataContext: DataContext) {
    // Continues only when some cell is selected; the value is dropped because getNextInterval
    // reads the selection again itself.
    NotebookDataContext.getSelectedCellInterval(dataContext) ?: return
    val interval = getNextInterval(dataContext, ActionDestination.DOWN) ?: return
    val editor = dataContext.getJupyterEditor() ?: return
    selectAndKeepFocusOnCell(editor, interval)
  }

  fun focusFirstOrLastCell(dataContext: DataContext, direction: ActionDestination) {
    val editor = dataContext.getJupyterEditor() ?: return
    val intervals = NotebookCellLines.get(editor).intervals
    val interval = when (direction) {
      ActionDestination.UP -> intervals.firstOrNull()
      ActionDestination.DOWN -> intervals.lastOrNull()
    }
    // An empty notebook gives null from firstOrNull or lastOrNull, so nothing is selected or
    // scrolled.
    interval ?: return
    selectAndFocusOnInterval(dataContext, interval, direction)
  }

  fun getNextInterval(dataContext: DataContext, direction: ActionDestination): NotebookCellLines.Interval? {
    val selectedInterval = NotebookDataContext.getSelectedCellInterval(dataContext) ?: return null
    return getNextInterval(dataContext, selectedInterval, direction)
  }

  /**
   * Looks up the neighbor by the current interval's ordinal and skips cells that are not visible;
   * returns null at the first or last visible cell, or when the context has no notebook editor or
   * notebook.
   */
  fun getNextInterval(dataContext: DataContext, currentInterval: NotebookCellLines.Interval, direction: ActionDestination): NotebookCellLines.Interval? {
    val editor = NotebookDataContext.getNotebookEditor(dataContext) ?: return null
    val notebook = editor.getNotebook() ?: return null
    val cell = when (direction) {
      ActionDestination.UP -> notebook.getNextVisibleCellAbove(currentInterval.ordinal)
      ActionDestination.DOWN -> notebook.getNextVisibleCellBelow(currentInterval.ordinal)
    }
    return cell?.interval
  }

  private fun selectAndKeepFocusOnCell(editor: EditorImpl, cell: NotebookCellLines.Interval) {
    val selection = editor.getCellSelectionModel() ?: return
    selection.selectSingleCell(cell)
    // Looks up the cell just above the newly selected one, so the code can check whether it is a
    // code cell.
    val prevCel = NotebookIntervalPointerFactory.get(editor).getForOrdinalIfExists(cell.ordinal - 1)
    val intervalIncrementer = NotebookIntervalPointerFactory.get(editor).getForOrdinalIfExists(cell.ordinal) ?: return
    val positionKeeper = editor.getNotebookEditor().editorPositionKeeper
    // When the cell above is code, the keeper remembers the new cell so its scroll position is
    // kept; otherwise any remembered cell is dropped. Either way the new cell is then scrolled
    // into view.
    if (prevCel?.get()?.type == NotebookCellLines.CellType.CODE) {
      positionKeeper.rememberRunNextCellScrollKeep(intervalIncrementer)
    }
    else {
      positionKeeper.forgetToKeepCell()
    }
    positionKeeper.scrollToAppearCell(intervalIncrementer)
  }

  private fun selectAndFocusOnInterval(dataContext: DataContext, nextInterval: NotebookCellLines.Interval, direction: ActionDestination) {
    val editor = dataContext.getJupyterEditor() ?: return
    val selection = editor.getCellSelectionModel() ?: return

    selectAndFocusFullCell(selection, nextInterval, editor, direction)
  }

  fun selectAndFocusFullCell(selectionModel: NotebookCellSelectionModel, nextInterval: NotebookCellLines.Interval, editor: EditorImpl, direction: ActionDestination) {
    // Making sure that cell is fully visible
    selectionModel.selectSingleCell(nextInterval)
    adjustEditorViewportToFitCell(editor, nextInterval.ordinal, direction)
  }

  private fun adjustEditorViewportToFitCell(editor: EditorImpl, nextIntervalOrdinal: Int, direction: ActionDestination) {
    // Unlike the rest of this helper, a missing inlay manager or cell view raises
    // IllegalStateException instead of returning.
    val inlaysModel = NotebookCellInlayManager.get(editor) ?: error("Cell Inlays model is not available")
    val cell = inlaysModel.getCell(nextIntervalOrdinal)
    val cellView = cell?.view ?: error("Cell $nextIntervalOrdinal view is not available")

    adjustEditorViewToMakeCellVisible(editor, cellView, direction)
  }

  private fun adjustEditorViewToMakeCellVisible(editor: EditorImpl, view: EditorCellView, direction: ActionDestination) {
    val contentBounds = view.calculateBounds()
    val viewportBounds = editor.scrollPane.viewport.viewRect
    val bounds = view.calculateBounds()

    // A cell already fully inside the viewport causes no scrolling.
    if (viewportBounds.contains(contentBounds)) {
      return // Nothing to do here
    }

    // UP puts the cell top at the viewport top, and DOWN puts the cell bottom at the viewport
    // bottom. For example, with viewport height 600 and a cell at y 1000 with height 200, newY =
    // 1000 - 400 = 600. A cell 800 high gives max(0, -200) = 0, so its top is aligned instead.
    val newY = when (direction) {
      ActionDestination.UP -> bounds.y
      ActionDestination.DOWN -> bounds.y - max(0, viewportBounds.height - bounds.height)
    }
    // Keeps the current horizontal offset and changes only the vertical position.
    editor.scrollingModel.scroll(editor.scrollingModel.horizontalScrollOffset, newY)
  }

}
