/*
 * Edits line ranges inside notebook cells that share one editor document, and re-places carets and
 * selections so they stay with the text they were on. Line ranges come from the folding-aware
 * lookups near the top. removeLines, tryMoveLinesToAnotherCell and swapNeighbourLinesInOneCell
 * then rewrite the document text. The last two snapshot carets as CaretOffsetAndSelection before
 * editing and restore them inside runBatchCaretOperation. runWithStickingCaretsToIntervals wraps
 * any edit and afterwards pulls each caret back into the cell it started in, and mergeInterleaved
 * groups data whose line ranges touch.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.getCell
import com.intellij.notebooks.visualization.getCells
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.TextRange
import com.intellij.util.SmartList
import kotlin.math.max
import kotlin.math.min

fun Document.getLinesRangeWithoutLf(lines: IntRange): TextRange =
  TextRange(getLineStartOffset(lines.first), getLineEndOffset(lines.last))


fun Document.getLineEndOffsetWithLF(lineNumber: Int) =
  if (lineNumber + 1 < lineCount) {
    getLineStartOffset(lineNumber + 1)
  }
  else {
    textLength // Either the line is the last one or it lies outside the document
  }

fun getNotFoldedLines(editor: Editor, pos: Int): IntRange = getNotFoldedLines(editor, pos, pos)

fun getNotFoldedLines(editor: Editor, caret: Caret): IntRange =
  if (caret.hasSelection()) {
    // A selection ending right after a line feed stops at the next line's start, so subtracting
    // one keeps that next line out of the range.
    getNotFoldedLines(editor, caret.selectionStart, caret.selectionEnd - 1)
  }
  else {
    getNotFoldedLines(editor, caret.offset, caret.offset)
  }

/**
 * EditorUtil widens both offsets to line boundaries with folding taken into account, and only then
 * are they turned into logical line numbers, so the result can span several logical lines.
 */
fun getNotFoldedLines(editor: Editor, start: Int, end: Int): IntRange {
  val startOffset = EditorUtil.getNotFoldedLineStartOffset(editor, start, true)
  val endOffset = EditorUtil.getNotFoldedLineEndOffset(editor, end, true)
  val document = editor.document

  return document.getLineNumber(startOffset)..document.getLineNumber(endOffset)
}

/**
 * A caret on any line of the interval, including a non-raw cell's first line, is left alone. One
 * above the cell goes to the start of the first content line, and any other goes to the end of the
 * last content line.
 */
fun Caret.moveTo(interval: NotebookCellLines.Interval) {
  val caretLine = this.logicalPosition.line
  if (caretLine !in interval.lines) {
    if (0 <= caretLine && caretLine < interval.lines.first) {
      this.moveToOffset(editor.document.getLineStartOffset(interval.firstContentLine))
    }
    else {
      this.moveToOffset(editor.document.getLineEndOffset(interval.lastContentLine))
    }
  }
}

/**
 * Since our cells are actually a part of one document,
 * we may need to stop carets from jumping between adjacent cells when, for example, lines are moved between cells.
 *
 * In [handler] we assume that after each modification every caret stays in its logical cell.
 */
inline fun <T> Editor?.runWithStickingCaretsToIntervals(handler: () -> T): T {
  if (this !is EditorImpl) {
    // No caret binding for editors other than EditorImpl
    return handler()
  }

  // Pointers are created before the handler runs so that they follow each cell through the edits;
  // the cell is looked up from the caret's logical line.
  val oldCaretsAndIntervalPointers = this
    .caretModel
    .allCarets
    .map { Pair(it, NotebookIntervalPointerFactory.get(this).create(getCell(this, it.logicalPosition.line))) }

  try {
    return handler()
  }
  finally {
    this.caretModel.runBatchCaretOperation {
      for ((caret, intervalPointer) in oldCaretsAndIntervalPointers) {
        val expectedCell = intervalPointer.get() ?: continue // cell has been removed
        // The handler may have removed the caret, so only carets that still exist are moved.
        if (caret.isValid) {
          caret.moveTo(expectedCell)
        }
      }
    }
  }
}

/**
 * [lines] may not contain the whole cell.
 */
fun removeLines(editor: Editor, carets: List<Caret>, lines: IntRange) {
  // Cells are walked from the last one backwards, so deleting text in a later cell never shifts
  // the offsets of cells still to be processed.
  val overlappedCells = editor.getCells(lines)
  val document = editor.document

  for (cell in overlappedCells.asReversed()) {
    // In non-raw cells the first line is not content, so deletion starts one line below it.
    val notRawCellFirstContentLine = if (cell.type == NotebookCellLines.CellType.RAW) cell.lines.first else cell.lines.first + 1
    val firstLine = max(notRawCellFirstContentLine, lines.first)
    val lastLine = min(cell.lines.last, lines.last)

    // This happens when the range only touches a non-raw cell's first line, and that cell is then
    // skipped.
    if (notRawCellFirstContentLine > lastLine) {
      continue
    }

    // Leave caret at the place that would be it's if cells were separated

    for (caret in carets) {
      // When the deletion stops before the cell's end, the caret goes to the visual line after the
      // deleted block, keeping its column, so it lands on the text that moves up.
      if (document.getLineNumber(caret.offset) in cell.lines && lastLine != cell.lines.last) {
        val line = editor.offsetToVisualPosition(document.getLineStartOffset(lastLine + 1)).line
        caret.moveToVisualPosition(VisualPosition(line, caret.visualPosition.column))
      }
    }

    if (lastLine < cell.lines.last || cell.type == NotebookCellLines.CellType.RAW) {
      document.deleteString(document.getLineStartOffset(firstLine), document.getLineEndOffsetWithLF(lastLine))
    }
    else if (firstLine > notRawCellFirstContentLine) {
      // delete the preceding line feed and the lines up to the end of the cell
      document.deleteString(
        document.getLineStartOffset(firstLine) - 1,
        document.getLineEndOffset(lastLine)
      )
    }
    else {
      // Delete the whole content of the cell.
      document.deleteString(document.getLineStartOffset(firstLine), document.getLineEndOffset(lastLine))
    }
  }
}

/**
 * Groups are built in input order, and a pair joins the current group when its range starts at
 * most one line after the group's range ends. For example, (a,1..2), (b,3..4), (c,7..7) give
 * ([a,b],1..4) and ([c],7..7).
 */
fun <Data> mergeInterleaved(lst: List<Pair<Data, IntRange>>): List<Pair<List<Data>, IntRange>> =
  SmartList<Pair<SmartList<Data>, IntRange>>().apply {
    for ((data, lines) in lst) {
      // The last group is popped and added back, because its range has to be replaced by a new
      // Pair.
      val last = removeLastOrNull()
      if (last == null) {
        add(Pair(SmartList(data), lines))
        continue
      }

      if (canMerge(last.second, lines)) {
        val list = last.first.apply { add(data) }
        val mergedInterval = mergeIntervals(last.second, lines)
        add(Pair(list, mergedInterval))
      }
      else {
        add(last)
        add(Pair(SmartList(data), lines))
      }
    }
  }

/**
 * Checks that [next] starts right after [prev] or overlaps it.
 */
private fun canMerge(prev: IntRange, next: IntRange) = prev.last + 1 >= next.first

/**
 * Takes first element from [prev] and last element of [next]
 */
private fun mergeIntervals(prev: IntRange, next: IntRange) = prev.first..next.last

/**
 * Moves [sourceLines] located in [currentCell] to the previous or the next cell with the same type and language,
 * depending on [moveLineUp]. If there is no such cell, nothing happens.
 */
fun tryMoveLinesToAnotherCell(
  editor: Editor,
  sourceLines: IntRange,
  notebookLines: NotebookCellLines,
  currentCell: NotebookCellLines.Interval,
  moveLineUp: Boolean,
) {
  val document = editor.document
  val lineRange = document.getLinesRangeWithoutLf(sourceLines)
  val lineText = document.getText(lineRange)
  // Also takes carets at column 0 of the line just below the block, such as the end of a
  // whole-line selection.
  val linesCarets = editor.caretModel.allCarets.filter {
    val line = it.logicalPosition.line
    return@filter line in sourceLines || it.logicalPosition.column == 0 && (it.logicalPosition.line - 1) in sourceLines
  }.map { CaretOffsetAndSelection(it, lineRange.startOffset) }

  if (moveLineUp) {
    val prevCell = notebookLines.previousCellOfSameTypeAndLanguage(currentCell) ?: return

    // The text is added after the previous cell's last line, preceded by a line feed, so it
    // becomes that cell's new last lines.
    val insertOffset = document.getLineEndOffset(prevCell.lines.last)

    // Delete the following EOL too, unless the lines end the current cell or the document.
    val safeDeleteRange =
      if (currentCell.lines.last != sourceLines.last && document.textLength != lineRange.endOffset)
        TextRange(lineRange.startOffset, lineRange.endOffset + 1)
      else lineRange

    editor.caretModel.runBatchCaretOperation {
      // Carets are parked at the insert offset, which lies before the deleted range and so does
      // not move when the deletion happens.
      linesCarets.forEach { it.caret.moveToOffset(insertOffset) }
      document.deleteString(safeDeleteRange.startOffset, safeDeleteRange.endOffset)
      document.insertString(insertOffset, "\n" + lineText)

      linesCarets.forEach { c ->
        val newCaretOffset = insertOffset + 1 + c.relativeOffset
        // Offsets are clamped to the end of the inserted text. With insertOffset 10, text "ab\ncd"
        // and relativeOffset 6, the caret lands on 16 instead of 17.
        val maxCaretOffset = insertOffset + 1 + lineText.length
        c.caret.moveToOffset(min(maxCaretOffset, newCaretOffset))
        c.caret.setSelection(c.localSelectionStart + newCaretOffset, min(maxCaretOffset, c.localSelectionEnd + newCaretOffset))
      }
    }
  }
  else {
    val nextCell = notebookLines.nextCellOfSameTypeAndLanguage(currentCell) ?: return

    // Inserting at the start of the next cell's second line puts the text directly under that
    // cell's first line.
    val insertOffset = document.getLineStartOffset(nextCell.lines.first + 1)

    // If the block starts right after the current cell's first line, it is removed without a line
    // feed; otherwise the line feed before it goes too.
    val safeDeleteRange = if (currentCell.lines.first + 1 == sourceLines.first) lineRange else TextRange(
      lineRange.startOffset - 1, lineRange.endOffset)

    editor.caretModel.runBatchCaretOperation {
      linesCarets.forEach { it.caret.moveToOffset(lineRange.startOffset) }
      // Insertion comes first because it lies after the deleted range; the deletion then shifts
      // the inserted text back by safeDeleteRange.length, which the caret offsets subtract.
      document.insertString(insertOffset, lineText + "\n")
      document.deleteString(safeDeleteRange.startOffset, safeDeleteRange.endOffset)

      linesCarets.forEach { c ->
        c.caret.moveToOffset(insertOffset - safeDeleteRange.length + c.relativeOffset)
        c.caret.setSelection(c.localSelectionStart + c.caret.offset, c.localSelectionEnd + c.caret.offset)
      }
    }
  }
}

/**
 * Swaps [firstLines] and [secondLines] lines located in the same [cell].
 * The lines must be adjacent.
 */
fun swapNeighbourLinesInOneCell(
  editor: Editor,
  cell: NotebookCellLines.Interval,
  firstLines: IntRange,
  secondLines: IntRange,
) {
  if (secondLines.first < firstLines.first) {
    swapNeighbourLinesInOneCell(editor, cell, secondLines, firstLines)
    return
  }

  // Throws IllegalArgumentException unless the second block starts on the line right after the
  // first.
  require(firstLines.last + 1 == secondLines.first)

  val document = editor.document
  val firstLinesRange = document.getLinesRangeWithoutLf(firstLines)
  val secondLinesRange = document.getLinesRangeWithoutLf(secondLines)

  val linesCarets = editor.caretModel.allCarets.map { CaretOffsetAndSelection(it, 0) }
  val firstLineText = document.getText(firstLinesRange)
  val secondLineText = document.getText(secondLinesRange)

  // The span keeps its length. With "ab\nxyz" it becomes "xyz\nab", so a caret at 1 goes to 5 and
  // a caret at 4 goes to 1.
  document.replaceString(firstLinesRange.startOffset, secondLinesRange.endOffset, secondLineText + "\n" + firstLineText)

  editor.caretModel.runBatchCaretOperation {
    for (c in linesCarets) {
      when {
        isRelated(firstLinesRange, c) -> {
          // Lets a caret sit at the start of the line after the block, unless the block ends the
          // cell.
          val dMax = if (secondLines.last < cell.lines.last) 1 else 0 // Takes into account the last line
          shiftCaret(c, shift = secondLineText.length + 1, maxOffset = secondLinesRange.endOffset + dMax)
        }
        isRelated(secondLinesRange, c) -> {
          shiftCaret(c, shift = -firstLineText.length - 1, maxOffset = firstLinesRange.startOffset + secondLineText.length + 1)
        }
      }
    }
  }
}

/**
 * TextRange.containsOffset includes the end offset. A selection also counts if it starts in the
 * range and ends just past the range's line feed.
 */
private fun isRelated(rangeWithoutLF: TextRange, c: CaretOffsetAndSelection): Boolean {
  val caretOffset = c.caret.offset

  if (rangeWithoutLF.containsOffset(caretOffset)) {
    return true
  }

  val selectionStart = caretOffset + c.localSelectionStart
  val selectionEnd = caretOffset + c.localSelectionEnd
  return rangeWithoutLF.containsOffset(selectionStart) && rangeWithoutLF.endOffset + 1 == selectionEnd
}

/**
 * The selection is computed from the unclamped caret offset, and only the caret and the selection
 * end are capped at maxOffset.
 */
private fun shiftCaret(c: CaretOffsetAndSelection, shift: Int, maxOffset: Int) {
  val newCaretOffset = c.caret.offset + shift
  val newSelectionStart = newCaretOffset + c.localSelectionStart
  val newSelectionEnd = newCaretOffset + c.localSelectionEnd
  c.caret.moveToOffset(min(newCaretOffset, maxOffset))
  c.caret.setSelection(newSelectionStart, min(newSelectionEnd, maxOffset))
}

/**
 * The cell's ordinal is used as its index in intervals; min keeps subList valid for the last cell.
 */
private fun NotebookCellLines.nextCellOfSameTypeAndLanguage(cell: NotebookCellLines.Interval): NotebookCellLines.Interval? =
  intervals
    .subList(min(cell.ordinal + 1, intervals.size), intervals.size)
    .firstOrNull { hasSameTypeAndLanguage(cell, it) }

/**
 * lastOrNull picks the nearest matching cell above.
 */
private fun NotebookCellLines.previousCellOfSameTypeAndLanguage(cell: NotebookCellLines.Interval): NotebookCellLines.Interval? =
  intervals
    .subList(0, cell.ordinal)
    .lastOrNull { hasSameTypeAndLanguage(cell, it) }

private fun hasSameTypeAndLanguage(first: NotebookCellLines.Interval, second: NotebookCellLines.Interval): Boolean =
  first.type == second.type && first.language == second.language
