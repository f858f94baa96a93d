/*
 * Inserts an empty cell of a given type next to an existing notebook cell. insertCell checks the
 * editor, project and edit helper, builds the cell text, picks the target ordinal, then calls
 * addNewCell, which edits the document inside an undoable write command and passes the first
 * inserted interval to onInsert.
 */
package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesDocumentUtils.insertCells
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesEditorUtils.withIgnoreStandardEditorPositionKeeper
import com.intellij.jupyter.core.editor.markdown.MarkdownEditorCell
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.context.NotebookDataContext.getNotebookEditor
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction

fun insertCell(
  event: AnActionEvent,
  interval: NotebookCellLines.Interval,
  direction: ActionDestination,
  type: CellType,
  header: String? = null,
  onInsert: (NotebookCellLines.Interval) -> Unit
) {
  // Editors without cell selection model support yield null, so the whole call does nothing.
  val editor = event.dataContext.getNotebookEditor()?.takeIf { it.hasCellSelectionModelSupport }

  if (editor != null) {
    val lines = NotebookCellLines.get(editor)
    // Insertion is only available when the editor provides a cell selection model
    editor.cellSelectionModel ?: return
    if (event.project == null) return
    val helper = NotebookCellLinesEditHelper.getOrNull(editor) ?: return

    val cellText = helper.makeCell("", type, header) ?: return

    val cell = NotebookCellInlayManager.get(editor)?.getCell(interval.ordinal)

    // UP reuses the cell's ordinal, so the new cell lands before it; DOWN goes after the last cell
    // of a markdown cell's section, e.g. ordinal 3 whose section ends at 5 gives 6, while a plain
    // cell at 3 gives 4.
    val targetOrdinal = when (direction) {
      ActionDestination.UP -> interval.ordinal
      ActionDestination.DOWN ->
        ((cell?.getExtension(MarkdownEditorCell::class)?.section?.last ?: cell)
          ?.interval?.ordinal ?: interval.ordinal) + 1
    }
    addNewCell(event, cellText, targetOrdinal, onInsert)
  }
}

fun addNewCell(event: AnActionEvent, cellText: String, targetOrdinal: Int, onInsert: (NotebookCellLines.Interval) -> Unit) {
  val project = event.project ?: return

  val editor = event.dataContext.getNotebookEditor() ?: return
  val lines = NotebookCellLines.get(editor)

  // The command takes the action's presentation text as its name, so undo lists it under that
  // label.
  WriteCommandAction.writeCommandAction(project).withName(event.presentation.text).run<RuntimeException> {
    val result = editor.withIgnoreStandardEditorPositionKeeper {
      editor.document.insertCells(lines, cellText, targetOrdinal)
    }

    // An empty result skips the callback.
    val interval = result.firstOrNull()
    if (interval != null) onInsert(interval)
  }
}
