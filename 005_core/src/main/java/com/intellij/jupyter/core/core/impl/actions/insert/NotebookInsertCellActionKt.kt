/*
 * Inserts prepared cell text into the notebook document at a given cell ordinal as a single
 * undoable write command named after the action's presentation text. The caller's callback then
 * receives the first inserted interval inside that same command, so its selection and scroll
 * changes happen with the edit. Returns without doing anything when there is no project or
 * notebook editor.
 */
@file:JvmName("NotebookInsertCellActionKt")

package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesDocumentUtils
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesEditorUtils
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction

fun addNewCell(
  event: AnActionEvent,
  cellText: String,
  targetOrdinal: Int,
  onInsert: (NotebookCellLines.Interval) -> Unit,
) {
  val project = event.project ?: return
  val editor = NotebookDataContext.getNotebookEditor(event.dataContext) ?: return
  val lines = NotebookCellLines.get(editor)

  WriteCommandAction.writeCommandAction(project).withName(event.presentation.text).run<Throwable> {
    val insertedCells =
      with(NotebookCellLinesEditorUtils) {
        editor.withIgnoreStandardEditorPositionKeeper {
          with(NotebookCellLinesDocumentUtils) { editor.document.insertCells(lines, cellText, targetOrdinal) }
        }
      }

    // The callback runs only if the insert produced at least one cell.
    insertedCells.firstOrNull()?.let { cellInterval -> onInsert(cellInterval) }
  }
}
