/*
 * Performs the document edit behind cell insertion: it builds the new cell's text, picks the
 * target ordinal from the anchor interval and direction, inserts inside an undoable write command
 * named after the action, and passes the first inserted interval to the caller's callback.
 */
@file:JvmName("NotebookInsertCellKt")

package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesDocumentUtils.insertCells
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesEditorUtils.withIgnoreStandardEditorPositionKeeper
import com.intellij.jupyter.core.editor.markdown.MarkdownEditorCell
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction

fun insertCell(
  event: AnActionEvent,
  interval: NotebookCellLines.Interval,
  direction: ActionDestination,
  type: NotebookCellLines.CellType,
  header: String? = null,
  onInsert: (interval: NotebookCellLines.Interval) -> Unit,
) {
  NotebookCellLinesActionUtil.withCellLinesAndSelection(event) { editor, cellLines, _ ->
    val project = event.project ?: return
    val editHelper = editor.run { NotebookCellLinesEditHelper.getOrNull(editor) } ?: return
    val cellText = editHelper.makeCell("", type, header) ?: return

    val cell = NotebookCellInlayManager.get(editor)?.getCell(interval.ordinal)
    val lastInterval = when (direction) {
      // Going down below a markdown cell skips to the last cell of its section; for example, an
      // anchor at ordinal 3 whose section ends at 5 gives ordinal 6, while a cell without that
      // extension gives 4.
      ActionDestination.DOWN -> (cell?.getExtension<MarkdownEditorCell>())?.section?.last ?: cell
      ActionDestination.UP -> cell
    }

    val ordinal = when (direction) {
      // Going up inserts at the anchor's own ordinal, moving the anchor and every later cell down
      // by one.
      ActionDestination.UP -> interval.ordinal
      ActionDestination.DOWN -> (lastInterval?.interval?.ordinal ?: interval.ordinal) + 1
    }

    WriteCommandAction.writeCommandAction(project).withName(event.presentation.text).run<Nothing> {
      val insertedCells = editor.withIgnoreStandardEditorPositionKeeper {
        editor.document.insertCells(cellLines, cellText, ordinal)
      }

      // Only the first inserted interval reaches onInsert, which still runs inside the write
      // command; if no intervals come back, the callback is not run.
      insertedCells.firstOrNull()?.let { insertedCellInterval ->
        onInsert(insertedCellInterval)
      }
    }
  }
}
