@file:JvmName("NotebookInsertCellActionKt")

package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesDocumentUtils
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesEditorUtils
import com.intellij.jupyter.core.editor.markdown.MarkdownEditorCell
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction

fun insertCell(
  event: AnActionEvent,
  interval: NotebookCellLines.Interval,
  direction: ActionDestination,
  type: NotebookCellLines.CellType,
  header: String? = null,
  onInsert: (NotebookCellLines.Interval) -> Unit,
) {
  val editor = NotebookDataContext.getNotebookEditor(event.dataContext)
    ?.takeIf { it.hasCellSelectionModelSupport } ?: return
  val notebookCellLines = NotebookCellLines.get(editor)
  // Nothing is inserted when the editor has no cell selection model or the event has no project.
  editor.cellSelectionModel?.let { selection ->
    event.project ?: return
    val cellText = NotebookCellLinesEditHelper.getOrNull(editor)?.makeCell(text = "", type, header) ?: return
    val targetCell = NotebookCellInlayManager.get(editor)?.getCell(interval.ordinal)
    val targetOrdinal = when (direction) {
      ActionDestination.UP -> interval.ordinal
      // below a markdown section header, insert after the whole section
      ActionDestination.DOWN -> ((targetCell?.getExtension(MarkdownEditorCell::class)?.section?.last ?: targetCell)?.interval?.ordinal
                                 ?: interval.ordinal) + 1
    }
    addNewCell(event, cellText, targetOrdinal, onInsert)
  }
}

fun addNewCell(
  event: AnActionEvent,
  cellText: String,
  targetOrdinal: Int,
  onInsert: (NotebookCellLines.Interval) -> Unit,
) {
  val project = event.project ?: return
  val editor = NotebookDataContext.getNotebookEditor(event.dataContext) ?: return
  val lines = NotebookCellLines.get(editor)

  // Running as a named write command makes the insertion a single undoable step labelled with the
  // action's text.
  WriteCommandAction.writeCommandAction(project).withName(event.presentation.text).run<Throwable> {
    val insertedCells =
      NotebookCellLinesEditorUtils.withIgnoreStandardEditorPositionKeeper(editor) {
        NotebookCellLinesDocumentUtils.insertCells(editor.document, lines, cellText, targetOrdinal)
      }

    // Only the first inserted interval is passed on; if insertion yields no cells, onInsert is
    // never called.
    insertedCells.firstOrNull()?.let { cellInterval -> onInsert(cellInterval) }
  }
}
