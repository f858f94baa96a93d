// Stand-in for the host's helpers that find notebook cells by line, ordinal or offset and read their text.
package com.intellij.notebooks.visualization

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.util.TextRange

/** The cells that share a line with [lines]. */
fun NotebookCellLines.getCells(lines: IntRange): Sequence<NotebookCellLines.Interval> =
  intervalsIterator(lines.first).asSequence().takeWhile { it.lines.first <= lines.last }

fun Editor.getCells(lines: IntRange): List<NotebookCellLines.Interval> = NotebookCellLines.get(this).getCells(lines).toList()

fun Editor.getCell(line: Int): NotebookCellLines.Interval = getCells(line..line).first()

@JvmName("getCellOf")
fun getCell(editor: Editor, line: Int): NotebookCellLines.Interval = editor.getCell(line)

fun Editor.getCellByOffset(offset: Int): NotebookCellLines.Interval = getCell(document.getLineNumber(offset))

fun getCellByOrdinal(editor: Editor, ordinal: Int): NotebookCellLines.Interval = NotebookCellLines.get(editor).intervals[ordinal]

fun Editor.safeGetCellByOrdinal(ordinal: Int): NotebookCellLines.Interval? = NotebookCellLines.get(this).intervals.getOrNull(ordinal)

@JvmName("safeGetCellByOrdinalOf")
fun safeGetCellByOrdinal(editor: Editor, ordinal: Int): NotebookCellLines.Interval? = editor.safeGetCellByOrdinal(ordinal)

/** The text of the cell's content lines, markers left out. */
fun Document.getContentText(cell: NotebookCellLines.Interval): String {
  if (cell.firstContentLine > cell.lastContentLine || cell.firstContentLine >= lineCount) return ""
  return getText(TextRange(getLineStartOffset(cell.firstContentLine), getLineEndOffset(minOf(cell.lastContentLine, lineCount - 1))))
}

/** The whole text of the cell, markers included. */
fun Document.getText(cell: NotebookCellLines.Interval): String =
  getText(TextRange(getLineStartOffset(cell.lines.first), getLineEndOffset(cell.lines.last)))

/** Whether the event's editor lets the user change its text. */
fun AnActionEvent.isEditingAllowed(): Boolean {
  val editor = dataContext.getData(CommonDataKeys.EDITOR) ?: return false
  return !editor.isViewer && editor.document.isWritable
}

@JvmName("isEditingAllowedOf")
fun isEditingAllowed(event: AnActionEvent): Boolean = event.isEditingAllowed()

/** Listens to the editor's document until the editor is disposed. */
fun Editor.addEditorDocumentListener(listener: DocumentListener) {
  if (this is EditorEx) document.addDocumentListener(listener, disposable) else document.addDocumentListener(listener)
}

/** The text range of the whole cell, markers included. */
fun NotebookCellLines.Interval.getCellRange(editor: Editor): TextRange {
  val document = editor.document
  return TextRange(document.getLineStartOffset(lines.first), document.getLineEndOffset(lines.last))
}

/** The text range of the cell's content lines; empty at the content start when the cell has none. */
fun NotebookCellLines.Interval.getContentRange(editor: Editor): TextRange {
  val document = editor.document
  val start = document.getLineStartOffset(minOf(firstContentLine, lines.last))
  if (firstContentLine > lastContentLine) return TextRange(start, start)
  return TextRange(start, document.getLineEndOffset(lastContentLine))
}

/** The text of the document's line, its line break left out. */
fun Document.getLineText(line: Int): String = getText(TextRange(getLineStartOffset(line), getLineEndOffset(line)))

fun NotebookCellLines.Interval.getContentText(document: Document): String = document.getContentText(this)

fun NotebookCellLines.Interval.getContentText(editor: Editor): String = editor.document.getContentText(this)
