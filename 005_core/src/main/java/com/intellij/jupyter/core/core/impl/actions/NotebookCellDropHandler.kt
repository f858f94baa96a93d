/*
 * Reorders notebook cells after a drag-and-drop in one editor. install keeps one handler in the
 * editor's user data and ties it to the editor's lifetime, so disposing the editor disconnects the
 * handler's message-bus subscription. A drop onto a cell places the source just above that cell,
 * and a drop below the last cell makes the source last. Both cases shift the cells between the
 * source and the destination one step the other way, inside a write command.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCellByOrdinal
import com.intellij.notebooks.visualization.safeGetCellByOrdinal
import com.intellij.notebooks.visualization.ui.cellsDnD.CellDropEvent
import com.intellij.notebooks.visualization.ui.cellsDnD.CellDropNotifier
import com.intellij.notebooks.visualization.ui.cellsDnD.CellDropTarget
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key

internal class NotebookCellDropHandler(private val editor: EditorImpl) : Disposable, RequiresCellViewUpdate {

  companion object {
    private val JUPYTER_CELL_DROP_HANDLER_KEY = Key.create<NotebookCellDropHandler>("JUPYTER_CELL_DROP_HANDLER_KEY")

    fun install(editor: EditorImpl) {
      val handler = NotebookCellDropHandler(editor)
      editor.putUserData(JUPYTER_CELL_DROP_HANDLER_KEY, handler)
      Disposer.register(editor.disposable, handler)
    }
  }

  private val connection = ApplicationManager.getApplication().messageBus.connect()

  private val project = editor.project

  init {
    // The topic is specific to this editor, so drops in other notebook editors are not delivered
    // here; NoCell drops are ignored.
    val notifier = CellDropNotifier.getTopicForEditor(editor)
    connection.subscribe(notifier, object : CellDropNotifier {
      override fun cellDropped(event: CellDropEvent) {
        when (event.targetCell) {
          is CellDropTarget.TargetCell -> handleCellDrop(event)
          is CellDropTarget.BelowLastCell -> handleDropAfterLastCell(event)
          is CellDropTarget.NoCell -> {}
        }
      }
    })
  }

  private fun handleCellDrop(event: CellDropEvent) {
    val cellLines = NotebookCellLines.get(editor)
    val sourceCell = event.sourceCell.interval
    val targetCell = (event.targetCell as? CellDropTarget.TargetCell)?.cell?.interval ?: return

    val sourceIndex = sourceCell.ordinal
    val targetIndex = targetCell.ordinal
    // Dropping a cell onto itself, or onto the cell right below it, would leave the order
    // unchanged, because the source lands above the target.
    if (sourceIndex == targetIndex || sourceIndex == (targetIndex - 1)) return

    val (shiftedCells, shiftDirection) = when {
      targetIndex == cellLines.intervals.size -> // place after last cell
        (sourceIndex + 1 until cellLines.intervals.size).mapNotNull { safeGetCellByOrdinal(editor, it) } to ActionDestination.DOWN
      sourceIndex + 1 == targetIndex ->
        listOf(sourceCell) to ActionDestination.DOWN
      sourceIndex - 1 == targetIndex ->
        listOf(sourceCell) to ActionDestination.UP
      // Example: source 1 and target 4 shift cells 2 and 3 up, which leaves the source at ordinal
      // 3, just above the former cell 4. Source 5 and target 2 shift cells 2 to 4 down, which puts
      // the source at ordinal 2.
      sourceIndex < targetIndex -> // shift up
        (sourceIndex + 1 until targetIndex).mapNotNull { safeGetCellByOrdinal(editor, it) } to ActionDestination.UP
      else -> // shift down
        (targetIndex until sourceIndex).mapNotNull { safeGetCellByOrdinal(editor, it) } to ActionDestination.DOWN
    }
    if (shiftedCells.isEmpty()) return

    moveCells(cellLines, shiftedCells, shiftDirection)
  }

  private fun handleDropAfterLastCell(event: CellDropEvent) {
    val cellLines = NotebookCellLines.get(editor)
    val sourceCell = event.sourceCell.interval
    val sourceIndex = sourceCell.ordinal
    val targetIndex = cellLines.intervals.size

    // If the source is the last cell, it is already in place. Otherwise, with five cells and
    // source 1, cells 2 to 4 move up one step and the source becomes ordinal 4.
    if (sourceIndex == (targetIndex - 1)) return

    // Move all cells below the source cell up
    val shiftedCells = (sourceIndex + 1 until cellLines.intervals.size).map { ordinal -> getCellByOrdinal(editor, ordinal) }

    moveCells(cellLines, shiftedCells, ActionDestination.UP)
  }

  private fun moveCells(
    cellLines: NotebookCellLines,
    cellsToMove: List<NotebookCellLines.Interval>,
    direction: ActionDestination,
  ) {
    // The shift and the refresh of affected cells run in one named write command, so the whole
    // drop is undone as a single step.
    WriteCommandAction.writeCommandAction(project).withName(NotebookCellDropHandler::class.java.name).run<Throwable> {
      NotebookCellLinesActionUtil.shiftCells(
        editor,
        cellLines,
        cellsToMove,
        direction
      )
      updateAffectedCells(editor, cellsToMove.map { it.ordinal })
    }
  }

  override fun dispose() {
    connection.disconnect()
  }
}
