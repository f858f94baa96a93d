/*
 * Implements notebook cell editing commands (move, merge, split, paste, convert, remove, selection
 * growth) purely as text edits on the editor's Document. After each edit the fresh Interval list
 * is read back from NotebookCellLines, so ordinals and line numbers captured before an edit
 * describe the old text. Pointers from NotebookIntervalPointerFactory, when present, are kept in
 * step with Swap or Invalidate operations. Jupyter outputs travel separately: the backed virtual
 * file's notebook model is reached only after committing the document, and output changes are
 * registered with UndoManager as their own undoable actions.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.api.actions.NotebookEditorRunActionsHandler
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.helper.notebookPsiFile
import com.intellij.jupyter.core.jupyter.lang.JupyterLangData
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellLines.Interval
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory.Invalidate
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory.Swap
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.getCells
import com.intellij.notebooks.visualization.getContentText
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager

/**
 * Calls the handler only when the event has a notebook PSI file whose language has a registered
 * run-actions handler; otherwise nothing happens.
 */
fun withRunActionsHandler(
  event: AnActionEvent,
  handler: (NotebookEditorRunActionsHandler, AnActionEvent) -> Unit,
) {
  val actionsHandler = event.notebookPsiFile?.language?.let { NotebookEditorRunActionsHandler.forLanguage(it) } ?: return
  handler(actionsHandler, event)
}

/**
 * Runs func only for a notebook editor that supports, and actually has, a cell selection model;
 * any missing piece makes it a silent no-op.
 */
fun withCellLinesAndSelection(event: AnActionEvent, func: (EditorImpl, NotebookCellLines, NotebookCellSelectionModel) -> Unit) {
  val editor = NotebookDataContext.getNotebookEditor(event.dataContext)?.takeIf { it.hasCellSelectionModelSupport } ?: return
  val cellLines = NotebookCellLines.get(editor)
  val cellSelection = editor.cellSelectionModel ?: return
  func(editor, cellLines, cellSelection)
}

/**
 * A move is always performed as "copy the upper block below the lower block, then delete the
 * originals". For UP the upper block is the neighbour above the selection; for DOWN it is the
 * selection itself. Example: cells 0..4, selection {2,3}, UP: upper=[1], lower=[2,3], and cell 1
 * is copied to ordinal 4. Deleting the original leaves the selection at 1,2 and the old cell 1 at
 * 3.
 */
fun moveCellsWithOutputs(editor: EditorImpl, cellLines: NotebookCellLines, cellSelection: NotebookCellSelectionModel, direction : ActionDestination) {
  val document = editor.document
  val primaryRegion = cellSelection.primarySelectedRegion
  val ptrFactory = NotebookIntervalPointerFactory.getOrNull(editor)

  val (upperCells, lowerCells) = when(direction) {
    // The elvis returns from the whole function, so moving past the first or last cell does
    // nothing.
    ActionDestination.UP -> listOf(cellLines.intervals.getOrNull(primaryRegion.first().ordinal - 1) ?: return) to primaryRegion
    ActionDestination.DOWN -> primaryRegion to listOf(cellLines.intervals.getOrNull(primaryRegion.last().ordinal + 1) ?: return)
  }
  val editHelper = NotebookCellLinesEditHelper.get(editor)

  val targetOrdinal = lowerCells.last().ordinal + 1
  val upperCellsContent = NotebookCellsContents(editor, upperCells)
  // The edit helper may wrap the content in its own cell markers; without a helper the raw text is
  // inserted.
  val text = editHelper?.makeInsertedCells(upperCellsContent, targetOrdinal) ?: upperCellsContent.rawText
  editor.document.insertCells(cellLines, text, targetOrdinal)
        .also{
          // Each original upper cell is paired with its copy, in order, so pointers follow the
          // content before the originals are deleted; zip stops at the shorter list.
          if (ptrFactory != null) ptrFactory.modifyPointers(upperCells.zip(it).map { (first, second) ->
            Swap(first.ordinal, second.ordinal) })
          // Called for its commit side effect, so the notebook model sees the inserted copies
          // before the originals go; the returned notebook is ignored.
          editor.getUpdatedJupyterNotebook(cellLines)
          editor.moveCarets(upperCells, it)
        }
  // The originals lie above the insertion point, so their captured line numbers are still valid
  // here.
  document.removeCells(upperCells, ptrFactory)
  editor.cellSelectionModel?.let {
    it.primarySelectedCell?.lines?.first?.let { (editor as Editor).scrollTo(it, ScrollType.MAKE_VISIBLE) }
  }
}

/**
 * Moves each caret that sits in a source cell to the matching line of its copy, keeping the
 * column. A caret in the content is shifted by the difference of first content lines, and one on a
 * marker line by the difference of first lines, so both stay correct if marker heights differ.
 * Carets outside the source cells are left where they are.
 */
private fun EditorImpl.moveCarets(from: List<Interval>, to: List<Interval>) {
  val intervalsMap = from.zip(to).toMap()
  caretModel.runBatchCaretOperation {
    caretModel.allCarets.forEach {
      val carLogPos = it.logicalPosition
      val renderingSource =
        from.firstOrNull { interval -> carLogPos.line >= interval.lines.first && carLogPos.line <= interval.lines.last }
      if (renderingSource != null) {
        val renderingDest = intervalsMap[renderingSource] ?: return@forEach
        val lineShift =
          if (carLogPos.line >= renderingSource.contentLines.first && carLogPos.line <= renderingSource.contentLines.last) {
            // caret inside cell content
            renderingDest.firstContentLine - renderingSource.firstContentLine
          }
          else {
            // caret outside cell content
            renderingDest.lines.first - renderingSource.lines.first
          }
        it.moveToLogicalPosition(LogicalPosition(carLogPos.line + lineShift, carLogPos.column))
      }
    }
  }
}

/**
 * Merges the neighbour above or below into the primary cell, collapsing the selection to that cell
 * first; at the notebook edge nothing happens.
 */
fun mergePrimaryCell(editor: EditorImpl, cellLines: NotebookCellLines, cellSelection: NotebookCellSelectionModel, actionDest : ActionDestination) {
  val target = cellSelection.primarySelectedCell
  val source = when(actionDest) {
    ActionDestination.UP -> cellLines.intervals.getOrNull(target.ordinal - 1)
    ActionDestination.DOWN -> cellLines.intervals.getOrNull(target.ordinal + 1)
  }
  source?.let {
    cellSelection.selectSingleCell(target)
    mergeCells(editor, target, listOf(it), ptrFactory = NotebookIntervalPointerFactory.getOrNull(editor))
  }
}

/**
 * The order is deliberate. Lower cells are removed and appended first, because edits below the
 * target leave its line numbers intact. Upper text is then inserted at the target's first content
 * line before the upper cells are deleted, so their intervals still match the text. A source with
 * the target's own ordinal is ignored, and nothing happens without a project.
 */
fun mergeCells(editor: EditorImpl, target: Interval, sources: List<Interval>, ptrFactory: NotebookIntervalPointerFactory?) {
  val document = editor.document
  val project = editor.project ?: return
  val undoManager = UndoManager.getInstance(project)

  val upperCells = sources.filter { it.ordinal < target.ordinal }.sorted()
  val lowerCells = sources.filter { it.ordinal > target.ordinal }.sorted()

  if (lowerCells.isNotEmpty()) {
    // Only content text is taken, so the sources' markers disappear; cells are joined with single
    // newlines.
    val lowerCellsText = lowerCells.joinToString("\n") { document.getContentText(it) }
    undoManager.undoableActionPerformed(RemoveOutputsUndoableAction(editor, lowerCells))
    document.removeCells(lowerCells, ptrFactory)
    // Appended after the target's last content line, so any bottom marker of the target stays
    // below the merged text.
    document.insertString(document.getLineEndOffset(target.lastContentLine), "\n" + lowerCellsText)
  }

  if (upperCells.isNotEmpty()) {
    val upperCellsText = upperCells.joinToString("\n") { document.getContentText(it) }
    document.insertString(document.getLineStartOffset(target.firstContentLine), upperCellsText + "\n")
    undoManager.undoableActionPerformed(RemoveOutputsUndoableAction(editor, upperCells))
    document.removeCells(upperCells, ptrFactory)
  }
}

/**
 * Inserts clipboard cells above the primary region (UP) or after it (DOWN). An empty document gets
 * them at ordinal 0. Example: region {2,3}, DOWN gives insertOrder 4.
 */
fun pasteCell(project: Project, editor: EditorImpl, cellLines: NotebookCellLines, selectionModel: NotebookCellSelectionModel, direction : ActionDestination) {
  val cellData = NotebookCellsContents.fromClipboard ?: return
  val document = editor.document

  val insertOrder = when(direction) {
    ActionDestination.UP -> selectionModel.primarySelectedRegion.first().ordinal
    ActionDestination.DOWN -> if (document.textLength > 0) selectionModel.primarySelectedRegion.last().ordinal + 1 else 0
  }

  val editHelper = NotebookCellLinesEditHelper.get(editor)
  val text = editHelper?.makeInsertedCells(cellData, insertOrder) ?: cellData.rawText

  // The first pasted cell becomes the single selection; clipboard Jupyter data, if any, supplies
  // outputs and a matching undo step.
  document.insertCells(cellLines, text, insertOrder).let {
    selectionModel.selectSingleCell(it.first())
    cellData.jupyterCells?.let { jupyterCells ->
      trySetJupyterOutputs(editor, cellLines, it, jupyterCells, false)
      val outputUndo = SetOutputsUndoableAction(editor, it, jupyterCells)
      UndoManager.getInstance(project).undoableActionPerformed(outputUndo)
    }
    (editor as Editor).scrollTo(it.first().lines.first, ScrollType.MAKE_VISIBLE)
  }
}

/**
 * Copies clipboard cell data onto the notebook cells at the inserted ordinals, pairing by
 * position; extra items on either side are dropped. Nothing happens if the editor's file is not
 * backed.
 */
fun trySetJupyterOutputs(
  editor: EditorImpl,
  cellLines: NotebookCellLines,
  insertedCells: List<Interval>,
  clipboardJupyterCells: List<JupyterCellData>,
  setCellId: Boolean,
) {
  val jupyterNotebook = editor.getUpdatedJupyterNotebook(cellLines) ?: return
  val cells = insertedCells.map { jupyterNotebook.getCell(it.ordinal) }
  for ((copyJpCell, cell) in clipboardJupyterCells.zip(cells)) {
    copyJpCell.setToCell(cell, setCellId)
  }
}

private fun EditorImpl.getUpdatedJupyterNotebook(cellLines: NotebookCellLines)  =
  getUpdatedJupyterFile(cellLines)?.notebook

private fun EditorImpl.getUpdatedJupyterFile(cellLines: NotebookCellLines) : BackedNotebookVirtualFile? {
  val jupyterFile = notebookVirtualFile ?: return null
  val project = project ?: return null
  // The commit makes the notebook model reparse the text; the assertion (active only with
  // assertions enabled) checks that its cell count matches the intervals.
  PsiDocumentManager.getInstance(project).commitDocument(document)
  assert(jupyterFile.notebook.cellsCount() == cellLines.intervals.size) { "Jupyter Notebook hasn't updated model yet" }
  return jupyterFile
}

private val EditorImpl.notebookVirtualFile: BackedNotebookVirtualFile?
  get() = virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) }

/**
 * The primary cell acts as an anchor. When it is at the far end of the region, the region grows by
 * one neighbour; otherwise the opposite end is dropped. Example: region {3,4,5}, UP: with primary
 * 5, cell 2 is added; with primary 3, cell 5 is removed and the view scrolls to 4.
 */
fun expandSelection(editor: Editor, cellLines: NotebookCellLines, model: NotebookCellSelectionModel, direction : ActionDestination) {
  val primaryCell = model.primarySelectedCell
  val region = model.primarySelectedRegion
  when(direction) {
    ActionDestination.UP -> {
      if (region.last() == primaryCell) {
        cellLines.intervals.getOrNull(region.first().ordinal - 1)?.let {
          model.selectCell(it)
          editor.scrollTo(it.lines.first, ScrollType.MAKE_VISIBLE)
        }
      }
      else {
        model.removeSelection(region.last())
        editor.scrollTo(region[region.lastIndex - 1].lines.first, ScrollType.MAKE_VISIBLE)
      }
    }
    ActionDestination.DOWN -> {
      if (region.first() == primaryCell) {
        cellLines.intervals.getOrNull(region.last().ordinal + 1)?.let {
          model.selectCell(it)
          editor.scrollTo(it.lines.last, ScrollType.MAKE_VISIBLE)
        }
      } else {
        model.removeSelection(region.first())
        editor.scrollTo(region[1].lines.last, ScrollType.MAKE_VISIBLE)
      }
    }
  }
  (editor as EditorEx).gutterComponentEx.repaint()
}

fun trySplitCellAtOffset(editor: Editor, cell: Interval, splitAtOffset: Int, cellLines: NotebookCellLines, editHelper: NotebookCellLinesEditHelper?) {
  val document = editor.document
  // Without a helper the new cell can only be delimited by copying this cell's markers, so a
  // marker-less cell is not split.
  if (editHelper == null && !cell.markers.hasTopLine && !cell.markers.hasBottomLine) return

  // Guards against a first content line beyond the document, as can happen for an empty cell.
  if ( maxOf(1, document.lineCount) <= cell.firstContentLine) return
  val start = document.getLineStartOffset(cell.firstContentLine)
  val end = document.getLineEndOffset(cell.lastContentLine)
  if (splitAtOffset >= start && splitAtOffset <= end) {

    val splitAtOffsetLine = document.getLineNumber(splitAtOffset)
    val isSplitAtLineStart = document.getLineStartOffset(splitAtOffsetLine) == splitAtOffset
    val isSplitAtLineEnd = document.getLineEndOffset(splitAtOffsetLine) == splitAtOffset

    val belowPartText = document.getText(TextRange(splitAtOffset, end)).let {
      if (isSplitAtLineEnd && !isSplitAtLineStart) {
        // If cell is split at the end of the line, skip the leading new line character
        it.drop(1)
      }
      else {
        it
      }
    }
    val textWithCellLines = makeCellWithText(belowPartText, document, cell, editHelper)
    // shouldKeepEmptyCell forces the line-counting branch of insertCells, so the new cell is
    // returned even in an empty document. Inserting below the split region leaves start and end
    // valid for the later deletion.
    val insertedCells = document.insertCells(cellLines, textWithCellLines, cell.ordinal + 1, true)

    editor.caretModel.primaryCaret.moveToLogicalPosition(LogicalPosition(insertedCells.first().firstContentLine, 0))

    // Pointers are swapped only when exactly one cell was inserted.
    insertedCells.singleOrNull()?.let {
      NotebookIntervalPointerFactory.getOrNull(editor)?.let {ptrFactory ->
        ptrFactory.modifyPointers(listOf(Swap(cell.ordinal, it.ordinal)))
      }
    }

    val deleteStartIndex = if (isSplitAtLineStart && (splitAtOffsetLine > cell.firstContentLine)) {
      // Don't leave empty line when split at line start: remove newline character from the end of the upper fragment
      splitAtOffset - 1
    }
    else {
      splitAtOffset
    }

    document.deleteString(deleteStartIndex, end)
  }
}

private fun makeCellWithText(text: String, document: Document, cell: Interval, editHelper: NotebookCellLinesEditHelper?) : String {
  // The fallback reuses this cell's own top and bottom marker lines; absent markers are skipped.
  return editHelper?.makeCell(text, cell.type) ?: listOfNotNull(cell.getTopMarker(document), text, cell.getBottomMarker(document)).joinToString("\n")
}

fun Editor.scrollTo(targetLine: Int, scrollType: ScrollType) {
  scrollingModel.scrollTo(LogicalPosition(targetLine, 0), scrollType)
}

/**
 * The new primary cell is chosen before deletion, while the removed intervals still match the
 * text.
 */
fun Editor.removeCells(removedCells: List<Interval>) {
  cellSelectionModel?.let {
    val newPrimary = findNewPrimaryCell(removedCells.toSet(), it, NotebookCellLines.get(this))
    it.selectSingleCell(newPrimary)
  }
  document.removeCells(removedCells, NotebookIntervalPointerFactory.getOrNull(this))
}

fun Document.removeCells(cells: List<Interval>, ptrFactory: NotebookIntervalPointerFactory?) {
  // Deleting from the last cell backwards keeps earlier intervals' line numbers valid; this
  // assumes the list is in ascending order.
  cells.asReversed().forEach { removeCell(it, ptrFactory) }
}

fun Document.removeCell(cell: Interval, ptrFactory: NotebookIntervalPointerFactory?) {
  // Three cases: a later cell takes the newline above it; a first cell that is not alone takes the
  // newline below it; a sole cell keeps its markers and only loses its content.
  if (cell.lines.first > 0) {
    // remove cell with the new line character from the previous (top) cell
    deleteString(getLineStartOffset(cell.lines.first) - 1, getLineEndOffset(cell.lines.last))
  }
  else {
    // The first cell, nothing to do with previous cell
    if (cell.lines.last + 1 == lineCount) {
      //the last and single cell, remove just content
      ptrFactory?.modifyPointers(listOf(Invalidate(cell)))
      deleteString(getLineStartOffset(cell.firstContentLine), getLineEndOffset(cell.lastContentLine))
    }
    else {
      //the first cell, remove new line character from the cell below
      deleteString(0, getLineStartOffset(cell.lines.last + 1))
    }
  }
}

fun Document.replaceCell(cellLines: NotebookCellLines, oldCell: Interval, newText: String) : List<Interval> {
  val oldLineCount = lineCount
  replaceString(getLineStartOffset(oldCell.lines.first), getLineEndOffset(oldCell.lines.last), newText)
  val newLineCount = lineCount
  return cellLines.getCells(oldCell.lines.first .. (oldCell.lines.last + newLineCount - oldLineCount)).toList()
}

fun Document.insertCells(cellLines: NotebookCellLines, cellsText: String, targetOrdinal: Int, shouldKeepEmptyCell : Boolean = false) : List<Interval> {
  val oldLineCount = lineCount
  return if (oldLineCount == 0 && !shouldKeepEmptyCell) {
    insertString(0, cellsText)
    cellLines.intervals
  } else {
    val firstInserted = if (targetOrdinal == 0) {
      insertString(0, cellsText + "\n")
      0
    }
    else {
      val prevCell = cellLines.intervals[targetOrdinal - 1]
      insertString(getLineEndOffset(prevCell.lines.last), "\n" + cellsText)
      prevCell.lines.last + 1
    }
    cellLines.getCells(firstInserted until firstInserted + (lineCount - oldLineCount)).toList()
  }
}

/**
 * Rewrites every selected cell whose Jupyter type differs from newType, last cell first so
 * replacements do not shift cells still to process. Only code cells get the header suffix; a null
 * result from the helper leaves the cell unchanged.
 */
fun convertCells(editor: Editor, cellLines: NotebookCellLines, cellSelection: NotebookCellSelectionModel, newType: JupyterLangData) {
  val helper = NotebookCellLinesEditHelper.get(editor) ?: return
  val document = editor.document
  val selectedCells = cellSelection.selectedCells
  for (cell in selectedCells.reversed()) {
    if (with(JupyterCellLinesProvider.Util) { cell.jupyterCellType } != newType.jupyterCellType) {
      val text = document.getContentText(cell)
      val newText = helper.makeCell(text.toString(), newType.cellType, newType.headerSuffix.takeIf { newType.cellType == NotebookCellLines.CellType.CODE })
      if (newText != null) {
        editor.caretModel.runBatchCaretOperation {
          document.replaceCell(cellLines, cell, newText)
        }
      }
    }
  }
}

/**
 * When every cell is removed, the first interval is returned. Otherwise a surviving primary cell
 * is kept; if the primary is removed, the nearest surviving cell after it is used, then the
 * nearest before it. Example: cells 0..4, removed {3,4}, primary 4: nothing survives after it, and
 * scanning back skips 3 and returns 2.
 */
private fun findNewPrimaryCell(
  removedCells: Set<Interval>,
  selectionModel: NotebookCellSelectionModel,
  cellLines: NotebookCellLines,
): Interval {
  if (removedCells.size == cellLines.intervals.size) return cellLines.intervals.first()
  val primaryCell = selectionModel.primarySelectedCell
  if (primaryCell !in removedCells) return primaryCell
  return cellLines.intervals
    .listIterator(primaryCell.ordinal)
    .asSequence()
    .drop(1)
    .firstOrNull { it !in removedCells } ?: cellLines.intervals
                                              .asReversed()
                                              .listIterator(cellLines.intervals.lastIndex - primaryCell.ordinal)
                                              .asSequence()
                                              .drop(1)
                                              .firstOrNull { it !in removedCells }!!
}
